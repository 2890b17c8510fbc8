/*
 * Lists the current learner search results and sends the chosen learners on to an assessment. When
 * no assessment area is passed in the arguments, tapping a learner starts the assessment at once.
 * With an area, each row has a checkbox, and a footer row continues with the checked learners. The
 * adapter gathers ids into learnerIds. fetchAssessmentQuestions then loads the area and competency
 * questions on a worker thread, writes them and the ids into this fragment's arguments bundle, and
 * gives that same bundle to the next page opened through HomeScreen.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.holders.AssessLearnerNavViewHolder
import za.org.zalvatro.holders.AssessLearnerNavViewHolderFooter
import za.org.zalvatro.holders.LearnerListViewHolder

class LearnersListFragment : Fragment() {
    /**
     * Selected learner ids, filled by the adapter's click handlers and read by
     * fetchAssessmentQuestions. Duplicates are possible because adds are not checked against
     * existing entries.
     */
    val learnerIds = mutableListOf<String>()
    private var competenciesQuestion = listOf<AssessmentQuestion>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.learners_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind runs here rather than in onCreateView because it calls requireView to find the
        // RecyclerView.
        databind()
    }

    private fun databind() {
        // Clearing means a rebuilt view starts with no selections, so its unchecked boxes match
        // the list.
        learnerIds.clear()
        val developmentArea = this.arguments?.getParcelable<AssessmentArea>("assessment_area")
        val adapter = object : RecyclerViewAdapter<Learner>(DataManager.learnerSearchResults) {
            override fun getLayoutId(
                position: Int,
                data: Learner
            ): Int {
                // The returned layout id is also the value getViewHolder compares against as the
                // view type, so these ids choose the holder class.
                if (developmentArea == null) {
                    return R.layout.learners_list_item
                }
                return R.layout.assess_learner_list_item
            }

            override fun getViewHolder(
                view: View,
                viewType: Int
            ): RecyclerView.ViewHolder {
                if(viewType == R.layout.assess_learner_list_item_footer){
                    return AssessLearnerNavViewHolderFooter(view)
                }else if(viewType == R.layout.learners_list_item){
                    return LearnerListViewHolder(view)
                }else {
                    return AssessLearnerNavViewHolder(view)
                }
            }

            override fun onItemClick(position: Int, v: View, learner: Learner) {

                // Without an area a single tap proceeds at once. Ids from earlier taps in the same
                // binding stay in the list, for example after a "no questions" toast.
                if (developmentArea == null) {
                    learnerIds.add(learner.id!!)
                    fetchAssessmentQuestions()
                } else {
                    // In area mode the clicked view is cast to a CheckBox. Checking adds the id
                    // and unchecking removes one occurrence of it.
                    if ((v as CheckBox).isChecked)
                        learnerIds.add(learner.id!!)
                    else
                        learnerIds.remove(learner.id!!)
                }
            }

            override fun getItemCount(): Int {
                // Area mode adds one extra row for the footer. For example, 3 results give 4
                // items, and position 3 is the footer.
                if (developmentArea != null)
                    return super.getItemCount() + 1

                return super.getItemCount()
            }

            override fun getItemViewType(position: Int): Int {
                // The footer sits one past the last learner, at index size, and gets its own
                // layout id as its view type.
                if (developmentArea != null && position == DataManager.learnerSearchResults.size)
                    return R.layout.assess_learner_list_item_footer

                return super.getItemViewType(position)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

                // The footer has no Learner to bind, so only the click listener is attached,
                // through a cast to Binder.
                if (developmentArea != null && position == DataManager.learnerSearchResults.size)
                    (holder as RecyclerViewAdapter.Binder<Learner>).setOnItemClickListener(this)
                else
                    super.onBindViewHolder(holder, position)
            }

            override fun onItemClick(position: Int, v: View) {

                // A footer click goes on only if at least one learner is checked. Other positions
                // fall through to the base click handling.
                if (developmentArea != null && position == DataManager.learnerSearchResults.size) {
                    if (learnerIds.isEmpty()) {
                        Toast.makeText(
                            activity,
                            "Please select at least one learner for the assessment",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        fetchAssessmentQuestions()
                    }
                } else {
                    super.onItemClick(position, v)
                }
            }
        }

        // The layout manager is set before the adapter so the list can lay out its rows.
        requireView().findViewById<RecyclerView>(R.id.rv_learners_list).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_learners_list).adapter = adapter
    }
    internal fun fetchAssessmentQuestions() {
        
        // getInt returns 0 for a missing key. The !! only throws when the arguments bundle itself
        // is null.
        val age_group_id = this.arguments?.getInt("age_group_id")!!
        // area_id is null when no area was passed. That null, and the value 0, pick the page
        // opened below.
        val area_id = this.arguments?.getParcelable<AssessmentArea>("assessment_area")?.development_area_id
        val progressDialog = activity?.showloader()
        // The repository calls run off the main thread, and the toast and page load are posted
        // back with runOnUiThread.
        thread(start = true) {
            val assessmentRepository = DataFacade(activity).assessmentRepository
            // The competency questions are requested inside the first callback so both lists are
            // in hand together. The lambda parameter hides the field of the same name.
            assessmentRepository.getLearnerAssessmentQuestions(age_group_id, area_id) { assessmentQuestions ->
                assessmentRepository.getCompetenciesLearnerAssessmentQuestions( age_group_id) {competenciesQuestion ->
                    if (assessmentQuestions.none() && competenciesQuestion.none()) {
                        activity?.runOnUiThread {
                            val age_group_info =
                                DataManager.ageGroupInfoList.firstOrNull { it.id == age_group_id }
                            Toast.makeText(
                                activity,
                                "No assessment questions found for age-group " + age_group_info?.label,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // This writes into this fragment's own arguments. The same bundle object
                        // becomes the next fragment's arguments.
                        this.arguments?.putParcelableArray("assessment_questions", assessmentQuestions.toTypedArray())
                        this.arguments?.putStringArray("assessment_learners", learnerIds.toTypedArray())
                        this.arguments?.putParcelableArray(
                            "competencies_questions",
                            competenciesQuestion.toTypedArray()
                        )
                        // When the area id is 0, assessment_questions is replaced with the
                        // competency questions.
                        if(area_id==0)
                        this.arguments?.putParcelableArray("assessment_questions", competenciesQuestion.toTypedArray())
                        // With no area the page is QuestionsNavFragment. Otherwise it is
                        // QuestionsListFragment, which also gets assessment_area_id.
                        if (area_id==null) {
                            var frag = QuestionsNavFragment()
                            frag.arguments = this.arguments
                            activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(frag, "Assessment") }
                        } else {
                            this.arguments?.putInt(
                                "assessment_area_id",
                                area_id!!
                            )
                            var frag = QuestionsListFragment()

                            frag.arguments = this.arguments

                            activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(frag, "Assessment") }
                        }
                    }
                }
            }
            // This is reached on the worker thread once getLearnerAssessmentQuestions returns.
            progressDialog?.dismiss()
        }
    }
}
