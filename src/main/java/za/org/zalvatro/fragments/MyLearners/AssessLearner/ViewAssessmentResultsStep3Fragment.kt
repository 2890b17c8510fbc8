/*
 * Turns an array of AssessmentResponse objects into an age-group results screen. Each response's
 * answer text is scored (yes 2, developing 1, no 0), grouped by development area in first-seen
 * order, and turned into a percentage per area. The overall score is the plain average of those
 * area percentages. Tapping an area filters the responses to that area, stores them with the area
 * id and name in this fragment's own arguments bundle, and opens
 * ViewAssessmentResultsStep4Fragment with that same bundle through HomeScreen.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.DevelopmentAreaKey
import za.org.zalvatro.holders.AgeGroupAssessmentResultHolder

class ViewAssessmentResultsStep3Fragment : Fragment(),View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_results_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The comment entry and submit controls are hidden before binding, leaving only the
        // results visible.
        requireView().findViewById<TextView>(R.id.tv_commenttext).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.tv_comment).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btnSubmit).visibility = View.GONE
        databind()
        requireView().findViewById<TextView>(R.id.tv_note).text =""
        requireView().findViewById<View>(R.id.viewid).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    private fun databind() {
        val assessmentResponses =
            arguments?.getParcelableArray("assessment_responses")?.toMutableList() as List<AssessmentResponse>

        // Bundle.getInt falls back to 0 for a missing key, so an absent id matches only an age
        // group whose id is 0.
        val filterAgeGroup = DataManager.ageGroupInfoList.firstOrNull { it.id == arguments?.getInt("age_group_id") }

        // Scores are keyed on localized strings, so a response must equal these resource texts in
        // the current locale; any other text, or null, scores 0.
        val completionPercentages = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0
        )
        for (assessmentResponse in assessmentResponses) {
            assessmentResponse.marks = completionPercentages[assessmentResponse.response] ?: 0
        }

        // LinkedHashMap keeps areas in the order they first appear in the responses, which becomes
        // the row order.
        val responsesByDevelopmentArea = LinkedHashMap<DevelopmentAreaKey, MutableList<AssessmentResponse>>()
        for (assessmentResponse in assessmentResponses) {
            val key =
                DevelopmentAreaKey(assessmentResponse.development_area_id, assessmentResponse.development_area_name)
            responsesByDevelopmentArea.getOrPut(key) { ArrayList() }.add(assessmentResponse)
        }

        val learnerSummary = responsesByDevelopmentArea.map { (key, responses) ->
            val currentDevelopmentAreaId = key.id
            val currentDevelopmentAreaName = key.name

            val totalMarks = responses.sumOf { it.marks }
            // Each response can earn at most 2, so marks 2, 2 and 1 give 5 / 6 × 100 = 83.33,
            // truncated to 83.
            val totalPercentage = (totalMarks.toFloat() / (responses.size * 2) * 100).toInt()

            AssessmentAreaSummary(
                development_area_id = currentDevelopmentAreaId,
                development_area_name = currentDevelopmentAreaName,
                total_percentage = totalPercentage)
        }

        requireView().findViewById<TextView>(R.id.tv_screen_nav).text = getString(R.string.assess_learner)
        requireView().findViewById<TextView>(R.id.tv_screen_title).text = arguments?.getString("assessment_results_screen_title")
        requireView().findViewById<TextView>(R.id.tv_learner_name).text = filterAgeGroup?.label
        // The date comes from the last response; an empty list throws here, and a null created_at
        // fails the !!.
        requireView().findViewById<TextView>(R.id.tv_date).text = Utils.formatAppDate( assessmentResponses.last().created_at!!)
        // Areas weigh equally regardless of question count: 50 and 83 average 66.5, shown as
        // "66%". padStart turns 5 into "05%".
        requireView().findViewById<TextView>(R.id.tv_age_group).text = learnerSummary.map { it.total_percentage }.average().toInt().toString().padStart(2, '0') + "%"
        requireView().findViewById<TextView>(R.id.tv_class).text = getString(R.string.overall_score)

        val rvResult=requireView().findViewById<RecyclerView>(R.id.rvResult)
        object : RecyclerViewAdapter<AssessmentAreaSummary>(learnerSummary) {
            override fun onItemClick(position: Int, view: View, obj: AssessmentAreaSummary) {
                // Filters the full response list by area id only, so the next screen gets every
                // response for that area.
                val responsesAreaWise = assessmentResponses.filter { it.development_area_id == obj.development_area_id }
                fetchAssessmentSummaryAreaWise(responsesAreaWise,obj.development_area_id,obj.development_area_name)
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return AgeGroupAssessmentResultHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentAreaSummary): Int {
                return R.layout.assest_learner_screen_26_row
            }
        }.let { rvResult.adapter = it
            rvResult.isNestedScrollingEnabled = false }
    }

    private  fun fetchAssessmentSummaryAreaWise(responsesAreaWise: List<AssessmentResponse>, areaId : Int,areaName : String)
    {
        val viewAssessmentResultsStep4Fragment = ViewAssessmentResultsStep4Fragment()
        // These puts change this fragment's own arguments, and the same Bundle object becomes the
        // next fragment's arguments. If arguments is null, nothing is stored and the next fragment
        // gets null.
        arguments?.putParcelableArray("assessment_responses_by_area",responsesAreaWise.toTypedArray())
        arguments?.putInt("filter_area",areaId)
        arguments?.putString("filter_area_name",areaName)
        viewAssessmentResultsStep4Fragment.arguments = arguments
        // When HomeScreen.homeScreen is null, the safe call skips navigation without any error.
        HomeScreen.homeScreen?.loadPage(viewAssessmentResultsStep4Fragment)
    }

}
