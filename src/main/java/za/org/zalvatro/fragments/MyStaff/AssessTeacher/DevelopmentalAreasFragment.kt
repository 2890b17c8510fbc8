/*
 * Lists the development areas passed as "assessment_areas" and, on a tap, loads that area's staff
 * assessment questions on a worker thread. When questions exist, it adds them and a "from_teacher"
 * flag to this fragment's own arguments bundle and opens QuestionsListFragment through
 * HomeScreen.homeScreen with that bundle. An empty result shows a toast instead. A loader is shown
 * before the thread starts and dismissed after the repository call returns.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.holders.AssessmentAreaListViewHolder
import android.widget.Toast

class DevelopmentalAreasFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.developmental_areas, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
    }

    private fun databind() {

        requireView().findViewById<TextView>(R.id.tv_assessmentnote).text = getString(R.string.select_preview_area)
        requireView().findViewById<TextView>(R.id.tv_screen_nav).text = getString(R.string.assess_teacher)
        // The cast fails when "assessment_areas" is missing, so callers must supply this array.
        val assessmentAreas = (arguments?.getParcelableArray("assessment_areas")?.toMutableList() as List<AssessmentArea>)

        val adapter = object : RecyclerViewAdapter<AssessmentArea>(assessmentAreas) {

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder =
                AssessmentAreaListViewHolder(view)

            override fun onItemClick(position: Int, view: View, obj: AssessmentArea) {
                // Only the area id is passed on; the rest of the context travels in this
                // fragment's arguments bundle, which fetchAssessmentQuestions reuses.
                fetchAssessmentQuestions(obj.development_area_id)
            }

            override fun getLayoutId(position: Int, obj: AssessmentArea): Int {
                return R.layout.development_area_list_item
            }
        }


        requireView().findViewById<RecyclerView>(R.id.rv_development_area_list).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
            // With nested scrolling off, this list does not take part in nested scrolling with its
            // parent.
            isNestedScrollingEnabled = false
        }


    }

    private fun fetchAssessmentQuestions(areaId: Int) {
        // showloader is called on the activity, so no loader exists, and none is dismissed later,
        // when the fragment is detached.
        val customProgressView = activity?.showloader()
        // The repository call runs on a worker thread rather than the main thread.
        thread {
            DataFacade(activity)
                .assessmentRepository.getStaffAssessmentQuestions(areaId) { questions ->
                    if (questions.any()) {
                        // QuestionsListFragment reads this flag and hides its btnDone button.
                        arguments?.putString("flag", "from_teacher")
                        arguments?.putParcelableArray("assessment_questions", questions.toTypedArray())
                        val fragment = QuestionsListFragment()

                        // The same Bundle object is handed over, so the next screen also sees
                        // "assessment_areas" and any other keys this fragment received.
                        fragment.arguments = arguments

                        HomeScreen.homeScreen?.loadPage(fragment, "Assessment")
                    } else {
                        // The Toast is posted with runOnUiThread because the code reaching this
                        // point runs off the main thread.
                        activity?.runOnUiThread {
                            Toast.makeText(activity, "No assessment questions found", Toast.LENGTH_SHORT).show()
                        }
                        
                    }
                }

            // Dismissal runs on the worker thread once getStaffAssessmentQuestions returns.
            customProgressView?.dismiss()
        }
    }
}
