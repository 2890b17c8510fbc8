/*
 * Lists the assessment areas passed in the fragment's arguments and sends a tapped area either to
 * the next assessment step or, in read-only mode, to a question list loaded in the background.
 * onViewCreated clears the shared learner search results and then binds the list, and the
 * adapter's click handler reads the "read_only" argument to choose the path. The read-only path
 * sends area id 0 to the competencies query and any other id to the per-area query. Both queries
 * run on a new thread behind a loader and post navigation or a toast back to the UI thread.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import za.org.zalvatro.holders.AssessmentAreaListViewHolder

class DevelopmentalAreasFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.developmental_areas, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared search results on DataManager.Factory are reset to an empty list every time
        // this view is created, before the list is bound.
        DataManager.Factory.learnerSearchResults = emptyList()
        databind();
    }

    /**
     * Uses requireView(), so it must run only after onCreateView has returned a view, as it does
     * from onViewCreated.
     */
    private fun databind() {
        requireView().findViewById<TextView>(R.id.tv_assessmentnote)
            .setText(getString(R.string.select_preview_development_area))

        // Without an "assessment_areas" argument the safe calls yield null and the cast to a
        // non-null List throws, so callers must always supply the array.
        val developmentAreaList: List<AssessmentArea> =
            arguments?.getParcelableArray("assessment_areas")?.toMutableList() as List<AssessmentArea>

        val assessmentAreaListAdapter: RecyclerViewAdapter<AssessmentArea> =
            object : RecyclerViewAdapter<AssessmentArea>(developmentAreaList) {

                override fun getViewHolder(
                    view: View,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    return AssessmentAreaListViewHolder(view)
                }

                // A tap in read-only mode loads questions for the tapped area. Otherwise it opens
                // RunAssessmentStep2Fragment with the tapped area under "assessment_area".
                override fun onItemClick(position: Int, view: View, obj: AssessmentArea) {

                    // Bundle.getBoolean returns false for an absent key, so a missing "read_only"
                    // flag, or missing arguments, takes the else branch.
                    if (arguments?.getBoolean("read_only") == true) {
                        fetchAssessmentQuestions(obj)
                    } else {
                        HomeScreen.homeScreen?.loadPage(
                            RunAssessmentStep2Fragment().apply {
                                this.arguments = Bundle().apply {
                                    this.putParcelable("assessment_area", obj)
                                }
                            }, "Assessment"
                        )
                    }
                }

                // Every row uses the same layout whatever its position or item.
                override fun getLayoutId(position: Int, obj: AssessmentArea): Int {
                    return R.layout.development_area_list_item
                }

            }

        requireView().findViewById<RecyclerView>(R.id.rv_development_area_list)
            .apply {
                this.layoutManager = LinearLayoutManager(activity)
                this.adapter = assessmentAreaListAdapter
                this.isNestedScrollingEnabled = true
            }

    }

    private fun fetchAssessmentQuestions(developmentArea: AssessmentArea) {

        // getInt returns 0 when the key is absent, so the exception is thrown only when the
        // arguments bundle itself is null.
        val age_group_id: Int = arguments?.getInt("age_group_id") ?: throw NullPointerException()
        val development_area_id: Int = developmentArea.development_area_id

        // An area id of 0 stands for the competencies assessment
        if (development_area_id == 0) {
            fetchCompetenciesAssessmentQuestions(developmentArea)
            return
        }

        // The loader is shown on the calling thread and dismissed at the end of the worker
        // thread's body, after the repository call returns.
        val dialog: Dialog? = activity?.showloader()

        // Kotlin's thread() applies a priority only when it is above zero, so -1 leaves the
        // default priority.
        thread(
            start = true,
            isDaemon = false,
            contextClassLoader = null,
            priority = -1,
            name = null
        ) {

            // DataFacade receives the current activity, which is null if the fragment has been
            // detached by the time the thread runs.
            val dataFacade = DataFacade(activity)
            dataFacade.assessmentRepository.getLearnerAssessmentQuestions(
                age_group_id,
                development_area_id
            ) {
                // A non-empty result opens the question list; an empty one only shows a toast.
                if (it.any()) {

                    val assessmentAreaQuestionFragment =
                        QuestionsListFragment().apply {
                            // The question list receives the questions as an array, the area with
                            // its id, the age group and read_only set to true.
                            this.arguments = Bundle().apply {
                                this.putParcelableArray(
                                    "assessment_questions", it.toTypedArray()
                                )
                                this.putParcelable("assessment_area", developmentArea)
                                this.putInt(
                                    "assessment_area_id", developmentArea.development_area_id
                                )
                                this.putInt("age_group_id", age_group_id)
                                this.putBoolean("read_only", true)
                            }
                        }
                    // Navigation is posted to the UI thread; if the activity is gone it is skipped
                    // without notice.
                    activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(
                        assessmentAreaQuestionFragment,
                        "Assessment"
                    ) }

                } else {
                    activity?.runOnUiThread {
                        // If no age group matches, the label is null and the toast text shows
                        // "null".
                        val ageGroupInfo =
                            DataManager.Factory.ageGroupInfoList
                                .find { it.id == age_group_id }
                        Toast.makeText(
                            activity,
                            "No assessment questions found for age-group ${ageGroupInfo?.label}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            dialog?.dismiss()
        }
    }

    /**
     * Runs the same loader, thread and navigation steps as fetchAssessmentQuestions, but the
     * competencies query takes only the age group. The area id is forwarded unchanged, which is 0
     * when this method is reached from fetchAssessmentQuestions.
     */
    private fun fetchCompetenciesAssessmentQuestions(developmentArea: AssessmentArea) {

        // As above, this throws only when the arguments bundle is null, and an absent
        // "age_group_id" becomes 0.
        val age_group_id: Int = arguments?.getInt("age_group_id") ?: throw NullPointerException()
        val dialog: Dialog? = activity?.showloader()

        thread(
            start = true,
            isDaemon = false,
            contextClassLoader = null,
            priority = -1,
            name = null
        ) {

            val dataFacade = DataFacade(activity)
            dataFacade.assessmentRepository.getCompetenciesLearnerAssessmentQuestions(
                age_group_id
            ) {
                if (it.any()) {

                    val assessmentAreaQuestionFragment =
                        QuestionsListFragment().apply {
                            this.arguments = Bundle().apply {
                                this.putParcelableArray(
                                    "assessment_questions", it.toTypedArray()
                                )
                                this.putParcelable("assessment_area", developmentArea)
                                this.putInt(
                                    "assessment_area_id", developmentArea.development_area_id
                                )
                                this.putInt("age_group_id", age_group_id)
                                this.putBoolean("read_only", true)
                            }
                        }
                    activity?.runOnUiThread { HomeScreen.homeScreen?.loadPage(
                        assessmentAreaQuestionFragment,
                        "Assessment"
                    ) }

                } else {
                    activity?.runOnUiThread {
                        val ageGroupInfo =
                            DataManager.Factory.ageGroupInfoList
                                .find { it.id == age_group_id }
                        Toast.makeText(
                            activity,
                            "No assessment questions found for age-group ${ageGroupInfo?.label}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // The loader is dismissed from the worker thread once the competencies query call
            // returns.
            dialog?.dismiss()
        }
    }
}
