/*
 * Lets the user pick learners from the current search results for an age group move, then passes
 * their ids to the second step. The layout is inflated and DataManager.learnerSearchResults is
 * bound into a RecyclerView with one extra footer row. A confirm check box ticks or clears every
 * attached row, while row clicks add or remove single learners in learners and keep the confirm
 * box in step. The footer's Next button packs either all result ids or the picked ids, plus the
 * incoming selected_ageGroup argument, into the arguments of MoveAgeGroupStep2Fragment.
 */
package za.org.zalvatro.fragments.MySchool.UpdateAgeGroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.holders.UpdateClassMoveLearners
import za.org.zalvatro.holders.UpdateClassMoveLearnersFooter

class MoveAgeGroupStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * Holds the learners picked by row clicks or by the confirm box. Next reads it only when the
     * confirm box is unchecked, and an empty list blocks Next unless confirm is checked.
     */
    val learners: MutableList<Learner> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.move_learners_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val back = requireView().findViewById<View>(R.id.tv_heading_back) as TextView
        back.text = "Update Age Group"

        // Binding runs here, not in onCreateView, because databind looks up the RecyclerView
        // through requireView, which only returns a view once inflation has finished.
        databind()

        val confirm = requireView().findViewById<View>(R.id.chkConfirm) as CheckBox

        // A click listener, not a checked-change listener, so code that sets isChecked on the
        // confirm box elsewhere does not re-enter onClick.
        confirm.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.chkConfirm -> {
                //to get recycler view check for footer
                if (requireView().findViewById<View>(R.id.rvlist) != null) {
                    val recView = requireView().findViewById<View>(R.id.rvlist) as RecyclerView
                    // childCount covers only the rows currently attached, so only laid-out rows
                    // are ticked and added here. Next still sends every result id while confirm is
                    // checked.
                    val count = recView.childCount
                    var counter = 0
                    for (i in 0 until count) {
                        val childView = recView.getChildAt(i)
                        // Counter is the child's adapter position plus one, so it maps to
                        // learnerSearchResults[counter - 1].
                        counter = recView.getChildAdapterPosition(childView) + 1
                        val layoutManager =
                            (requireView().findViewById<View>(R.id.rvlist) as RecyclerView)
                                .layoutManager
                        val row = layoutManager!!.findContainingItemView(childView!!)!!
                        // The footer sits at position size, giving counter size + 1, and a
                        // detached child reports -1, giving 0; both fail this test. With 3
                        // learners the footer's counter is 4, so it is skipped.
                        if (row != null && counter > 0 && counter <= DataManager.learnerSearchResults.size) {
                            val checkBox = row.findViewById<View>(R.id.chk_learner) as CheckBox
                            val confirmCheckBox =
                                requireView().findViewById<View>(R.id.chkConfirm) as CheckBox
                            //mark all child checkboxes
                            if (confirmCheckBox.isChecked) {
                                checkBox.isChecked = true
                                // add learner to list of learners for age group moving
                                val learner = DataManager.learnerSearchResults[counter - 1]
                                // The contains check keeps a learner from being added twice when
                                // the confirm box is ticked again.
                                if (!learners.contains(learner)) learners.add(learner)
                            } else {
                                checkBox.isChecked = false
                                val learner = DataManager.learnerSearchResults[counter - 1]
                                // Removes one matching entry, found through Learner's equality.
                                learners.remove(learner)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun databind() {
        // The adapter reads the shared search results list directly, so its rows follow whatever
        // DataManager holds at bind time.
        val adapter: RecyclerViewAdapter<Learner> =
            //list of learner search results
            object : RecyclerViewAdapter<Learner>(DataManager.learnerSearchResults) {

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

                    // The view type is a layout id (see getItemViewType), so comparing it with the
                    // footer layout chooses the footer holder.
                    if (viewType == R.layout.update_class_move_learners_footer
                    ) return UpdateClassMoveLearnersFooter(view)

                    return UpdateClassMoveLearners(view)
                }

                override fun getItemCount(): Int {
                    // Adds one slot for the footer, so an empty result list still shows the Back
                    // and Next buttons.
                    val count = super.getItemCount()
                    return count + 1
                }

                override fun getLayoutId(position: Int, obj: Learner): Int {
                    return R.layout.update_class_move_learners_row
                }

                override fun getItemViewType(position: Int): Int {
                    // With 3 learners, positions 0 to 2 use the base type and position 3 is the
                    // footer.
                    return if (position == DataManager.learnerSearchResults.size) {
                        R.layout.update_class_move_learners_footer
                    } else super.getItemViewType(position)
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    // Positions below size are learner rows bound by the base class; only the
                    // final position reaches the footer branch.
                    if (position < DataManager.learnerSearchResults.size) {
                        super.onBindViewHolder(holder, position)
                    } else {
                        // footer view
                        val btnNext =
                            holder.itemView.findViewById<View>(za.org.zalvatro.giraffe.R.id.btnNext) as Button
                        val btnBack =
                            holder.itemView.findViewById<View>(za.org.zalvatro.giraffe.R.id.btnBack) as Button
                        //remove spinner from footer
                        val spinnerView =
                            holder.itemView.findViewById<View>(za.org.zalvatro.giraffe.R.id.spinner_assign_class) as Spinner
                        spinnerView.visibility = View.GONE
                        // back button listener
                        btnBack.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(appView: View?) {
                                // Back goes through the host activity, so it returns to whatever
                                // page came before this one.
                                activity?.onBackPressed()
                            }
                        })

                        // next button listener
                        btnNext.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(appView: View?) {
                                // check if any learners were selected
                                if (learners.size == 0) {
                                    val confirmCheckBox =
                                        requireView().findViewById<View>(
                                            R.id.chkConfirm
                                        ) as CheckBox
                                    if (!confirmCheckBox.isChecked) {
                                        Toast.makeText(
                                            requireActivity(),
                                            "Please select at least one learner from the list",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        return
                                    }
                                }

                                // The cast needs the opener of this fragment to have set
                                // selected_ageGroup; a missing argument gives null, and the cast
                                // throws.
                                val ageGroup =
                                    arguments?.getParcelable<AgeGroupInfo>("selected_ageGroup") as AgeGroupInfo

                                val fragment = MoveAgeGroupStep2Fragment()

                                val bundle = Bundle()
                                //check if confirm was checked in opposed to child selection
                                val confirmCheckBox =
                                    requireView().findViewById<View>(
                                        R.id.chkConfirm
                                    ) as CheckBox
                                // Confirm wins over single picks, so all result ids are sent,
                                // including rows that were never laid out. Every id must be
                                // non-null, or the !! throws.
                                if (confirmCheckBox.isChecked) {
                                    // add all learner ids
                                    val arr =
                                        DataManager.learnerSearchResults.map { it.id!! }
                                    bundle.putStringArray("learners_id", arr.toTypedArray())
                                } else {
                                    // add selected learner ids
                                    val arr = learners.map { it.id!! }
                                    bundle.putStringArray("learners_id", arr.toTypedArray())
                                }


                                // The age group is passed on unchanged, so step 2 receives the
                                // same key this step read.
                                bundle.putParcelable("selected_ageGroup", ageGroup)

                                fragment.arguments = bundle
                                // The safe call means no page loads when HomeScreen.homeScreen is
                                // null.
                                HomeScreen.homeScreen?.loadPage(fragment, "School")

                            }
                        })
                    }
                }

                override fun onItemClick(position: Int, view: View, obj: Learner) {

                    if (position < DataManager.learnerSearchResults.size) {
                        // The clicked view must be the row's CheckBox, or this cast throws.
                        val checkBox = view as CheckBox
                        if (checkBox.isChecked) {
                            //add learner to the selected learners
                            learners.add(obj)

                            //to get recycler view check for footer
                            val recView = requireView().findViewById<View>(R.id.rvlist) as RecyclerView
                            val count = recView.childCount
                            var counter = 0
                            var checkCounter = 0
                            // Tallies the attached learner rows: each checked box adds one and
                            // each unchecked box takes one away. With 3 attached rows all checked,
                            // the tally is 3; with 2 checked and 1 unchecked, it is 1.
                            for (i in 0 until count) {
                                val childView = recView.getChildAt(i)
                                counter = recView.getChildAdapterPosition(childView) + 1
                                if (counter > 0 && counter <= DataManager.learnerSearchResults.size) {
                                    val layoutManager =
                                        (requireView().findViewById<View>(R.id.rvlist) as RecyclerView).layoutManager
                                    val row = layoutManager!!.findContainingItemView(childView)
                                    val checkBoxStat = row!!.findViewById<View>(R.id.chk_learner) as CheckBox
                                    if (checkBoxStat.isChecked) {
                                        checkCounter++
                                    } else {
                                        checkCounter--
                                    }
                                }
                            }
                            // The tally only equals size when every row is attached and checked.
                            // The second test also ticks confirm when every search result is
                            // already in learners, even if some rows are off screen.
                            if (DataManager.learnerSearchResults.size == checkCounter ||
                                DataManager.learnerSearchResults.all { learners.contains(it) }
                            ) {
                                val confirmCheckBox =
                                    requireView().findViewById<View>(
                                        R.id.chkConfirm
                                    ) as CheckBox
                                // Setting isChecked does not fire the click listener, so the
                                // select-all loop in onClick does not run here.
                                confirmCheckBox.isChecked = true
                            }
                        } else {
                            val confirmCheckBox =
                                requireView().findViewById<View>(R.id.chkConfirm) as CheckBox
                            // Unticking any row clears confirm, so Next falls back to the learners
                            // list instead of sending every id.
                            confirmCheckBox.isChecked = false

                            //remove learner from the selected learners
                            learners.remove(obj)
                        }
                    }
                }
            }

        // add adapter to the view
        val recyclerView =
            requireView().findViewById<View>(R.id.rvlist) as RecyclerView
        // Attaching the adapter triggers layout, and only after that do rows become children that
        // onClick can walk.
        recyclerView.adapter = adapter
    }
}
