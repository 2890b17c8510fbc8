/*
 * First step of moving learners: it lists the learner search results held in DataManager as
 * checkable rows, followed by one footer row with Back and Next buttons. Checking a row adds that
 * learner to a local selection and unchecking removes it. Next refuses an empty selection.
 * Otherwise it hands the selected ids to MoveLearnersStep2Fragment and asks HomeScreen to load
 * that page. Row count and footer position are read from DataManager.learnerSearchResults when the
 * adapter asks, so they follow that list's current size.
 */
package za.org.zalvatro.fragments.MySchool.UpdateClass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.holders.UpdateClassMoveLearners
import za.org.zalvatro.holders.UpdateClassMoveLearnersFooter

class MoveLearnersStep1Fragment:Fragment(){
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.move_learners_step1,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The confirmation checkbox from the shared layout is hidden in this step.
        val chkConfirmAction = requireView().findViewById<CheckBox>(R.id.chkConfirm)
        chkConfirmAction.visibility = View.GONE

        databind()
    }

    private fun databind() {
        // The selection is captured by the adapter callbacks below, and it starts empty each time
        // databind runs.
        val arrayList: ArrayList<Learner> = ArrayList<Learner>()

        val rvlist: RecyclerView = requireView().findViewById(R.id.rvlist)

        val recyclerViewAdapter = object : RecyclerViewAdapter<Learner>(DataManager.learnerSearchResults) {
            override fun onItemClick(position: Int, view: View, obj: Learner) {
                // The position guard keeps the footer index out of the selection. The cast means
                // the clicked view must be the row's CheckBox. Removing a learner that is not in
                // the list leaves the list unchanged.
                if (position < DataManager.learnerSearchResults.size) {
                    if ((view as CheckBox).isChecked) {
                        arrayList.add(obj)
                    } else {
                        arrayList.remove(obj)
                    }
                }
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                // The footer's view type is its own layout id, the value getItemViewType returns
                // for the last position.
                if (viewType === R.layout.update_class_move_learners_footer) {
                    return UpdateClassMoveLearnersFooter(view)
                }
                return UpdateClassMoveLearners(view)
            }

            // One extra row at the end holds the footer
            override fun getItemCount(): Int {
                return super.getItemCount() + 1;
            }

            override fun getItemViewType(position: Int): Int {
                // Example: with 3 results, positions 0 to 2 are learner rows and position 3 equals
                // the size, so it is the footer, giving a count of 4.
                if (position == DataManager.learnerSearchResults.size) {
                    return R.layout.update_class_move_learners_footer;
                } else {
                    return super.getItemViewType(position);
                }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Only indexes inside the results go to the base binding. The footer is wired by
                // hand here instead.
                if(position < DataManager.learnerSearchResults.size) {
                    super.onBindViewHolder(holder, position)
                } else {
                    val btnNextAction: Button = holder.itemView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnNext)
                    val btnBackAction: Button = holder.itemView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnBack)
                    val spinnerAssignClass: Spinner = holder.itemView.findViewById<View>(za.org.zalvatro.giraffe.R.id.spinner_assign_class) as Spinner
                    // The class spinner shares the footer layout but is hidden in this step.
                    spinnerAssignClass.visibility = View.GONE

                    btnBackAction.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            activity?.onBackPressed()
                        }
                    })

                    btnNextAction.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Nothing selected yields only a toast, and the page stays.
                            if (arrayList.size.equals(0)) {
                                Toast.makeText(activity, "Please select at least one learner from the list", Toast.LENGTH_SHORT).show()
                            } else {
                                val fragment: Fragment = MoveLearnersStep2Fragment()
                                val bundle: Bundle = Bundle()
                                val selected_learner_id: ArrayList<String> = ArrayList<String>()
                                for (learner: Learner in arrayList) {
                                    // Ids keep selection order, so checking B then A yields [B,
                                    // A]; a selected learner with a null id throws here.
                                    selected_learner_id.add(learner.id!!)
                                }
                                bundle.putStringArray("learners_id", selected_learner_id.toTypedArray())
                                fragment.arguments = bundle
                                // Step 2 receives the ids through its arguments bundle, and
                                // HomeScreen loads it with the "School" tag.
                                HomeScreen.homeScreen?.loadPage(fragment, "School")
                            }
                        }
                    })
                }
            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                // Every learner row uses the same layout, whatever its position.
                return R.layout.update_class_move_learners_row
            }

        }
        rvlist.adapter = recyclerViewAdapter
    }
    }
