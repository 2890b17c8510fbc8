/*
 * Shows a summary of one assessment progress report, read from the arguments bundle under
 * "assessment_progress", for an age group and an optional class. databind counts learners in four
 * groups (fully assessed, not eligible, in progress, not started), writes each count as padded
 * "nn/nn" text and draws the four counts as a pie chart. Tapping a group row rebuilds that group
 * as LearnerAssessment entries in the report's learners_filtered and puts a colour code into the
 * same bundle. displayLearnerList then fills names and question totals and opens step 3 with that
 * bundle.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAssessment
import za.org.zalvatro.data.models.LearnerAssessmentProgress

/**
 * One onClick handles the back button and all four group rows, so each listener set in
 * onViewCreated points at this fragment.
 */
class ViewAssessmentProgressStep2Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_assessment_progress_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind finds views through the fragment's view property, which is already set when
        // onViewCreated runs.
        databind()
        view.findViewById<Button>(R.id.btnBack).apply {
            setOnClickListener(this@ViewAssessmentProgressStep2Fragment)
        }

        view.findViewById<LinearLayout>(R.id.layout_total_learners_assessed).apply {
            setOnClickListener(this@ViewAssessmentProgressStep2Fragment)
        }

        view.findViewById<LinearLayout>(R.id.layout_total_learners_not_eligable).apply {
            setOnClickListener(this@ViewAssessmentProgressStep2Fragment)
        }

        view.findViewById<LinearLayout>(R.id.layout_total_learners_in_progress).apply {
            setOnClickListener(this@ViewAssessmentProgressStep2Fragment)
        }

        view.findViewById<LinearLayout>(R.id.layout_total_learners_not_started).apply {
            setOnClickListener(this@ViewAssessmentProgressStep2Fragment)
        }
    }

    override fun onClick(v: View?) {
        // Only permanent learners that have not graduated are counted
        val learners = DataManager.learnerSearchResults.filter {
            // Flags are stored as integers and compared with the toInt form of a Boolean; databind
            // applies the same filter, so a tapped list matches the count shown for it.
            it.is_temporary == false.toInt() && it.is_graduated == false.toInt()
        }

        when (v?.id) {
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.layout_total_learners_assessed -> {
                // The !! throws if the bundle has no report. "Assessed" means every question was
                // attempted: with 10 questions, an entry with 10 attempted lands here.
                val report = arguments?.getParcelable<LearnerAssessmentProgress>("assessment_progress")!!
                report.learners_filtered =
                    report.learners_assessed.filter { it.total_attempted == report.total_questions }
                arguments?.putInt("color_code", R.color.green_100)
                displayLearnerList(report, learners)
            }
            R.id.layout_total_learners_not_eligable -> {
                val report = arguments?.getParcelable<LearnerAssessmentProgress>("assessment_progress")!!
                // This group comes from the learner pool, not from assessment entries. Each match
                // is wrapped as a LearnerAssessment holding only its id, and displayLearnerList
                // fills in the rest.
                report.learners_filtered = learners.filter {
                    it.is_active == false.toInt() || it.is_dormant == true.toInt()
                }
                    .map { LearnerAssessment(it.id) }
                arguments?.putInt("color_code", R.color.red_color)
                displayLearnerList(report, learners)
            }
            R.id.layout_total_learners_in_progress -> {
                val report = arguments?.getParcelable<LearnerAssessmentProgress>("assessment_progress")!!
                // With 10 questions, an entry with 7 attempted lands here.
                report.learners_filtered =
                    report.learners_assessed.filter { it.total_attempted < report.total_questions }
                arguments?.putInt("color_code", R.color.blue_color)
                displayLearnerList(report, learners)
            }
            R.id.layout_total_learners_not_started -> {
                val report = arguments?.getParcelable<LearnerAssessmentProgress>("assessment_progress")!!
                // A learner counts as not started only if active, not dormant and without any
                // assessment entry carrying their id.
                report.learners_filtered = learners.filter {
                    it.is_active == true.toInt() && it.is_dormant == false.toInt() &&
                            !report.learners_assessed.any { assessment ->
                                assessment.learner_id == it.id
                            }
                }
                    .map { LearnerAssessment(it.id) }
                arguments?.putInt("color_code", R.color.not_started_color)
                displayLearnerList(report, learners)
            }
        }
    }

    private fun databind() {
        val report = arguments?.getParcelable<LearnerAssessmentProgress>("assessment_progress")!!

        // firstOrNull leaves the age group or class null when no id matches, so the title falls
        // back to what is found.
        val ageGroup = DataManager.ageGroupInfoList.firstOrNull { it.id == report.age_group_id }
        val classInfo = DataManager.classInfoList.firstOrNull { it.id == report.class_id }

        val learners = DataManager.learnerSearchResults.filter {
            it.is_temporary == false.toInt() && it.is_graduated == false.toInt()
        }

        view?.findViewById<TextView>(R.id.tv_title)?.apply {
            // When a class is found, its name is appended after " :: ", giving "label :: class
            // name".
            text = ageGroup?.label
            if (classInfo != null) {
                text = "$text :: ${classInfo.name}"
            }
        }

        view?.findViewById<TextView>(R.id.tv_report_date)?.apply {
            text = getString(R.string.assessment_progress_as_of, Utils.today())
        }

        // The pool size is the denominator in every "nn/nn" figure below.
        val totalLearners = learners.size
        // These five counts use the same conditions as the matching onClick branches.
        val totalAssessed =
            report.learners_assessed.filter { it.total_attempted == report.total_questions }.size
        val totalNotEligable =
            learners.filter { it.is_active == false.toInt() || it.is_dormant == true.toInt() }.size
        val totalInProgress =
            report.learners_assessed.filter { it.total_attempted < report.total_questions }.size
        val totalNotStarted = learners.filter {
            it.is_active == true.toInt() && it.is_dormant == false.toInt() &&
                    !report.learners_assessed.any { assessment ->
                        assessment.learner_id == it.id
                    }
        }.size



        view?.findViewById<TextView>(R.id.tv_total_learners)?.apply {
            // padStart only pads up to two digits: 7 shows as "07", 12 as "12" and 123 as "123".
            val f = totalLearners.toString().padStart(2, '0')
            text = f
        }

        // Only the assessed figure is written when its count is zero, as "00/nn". The other three
        // figures keep the layout's text when their count is zero.
        if(totalAssessed > 0){
            view?.findViewById<TextView>(R.id.tv_total_learners_assessed)?.apply {
                val total = totalAssessed.toString().padStart(2, '0')
                val learnerTotal = totalLearners.toString().padStart(2, '0')
                text = "$total/$learnerTotal"
            }
        }else{
            view?.findViewById<TextView>(R.id.tv_total_learners_assessed)?.apply {
                val learnerTotal = totalLearners.toString().padStart(2, '0')
                text = "00/$learnerTotal"
            }
        }

        if(totalNotEligable > 0){
            view?.findViewById<TextView>(R.id.tv_total_learners_not_eligable)?.apply {
                val total = totalNotEligable.toString().padStart(2, '0')
                val learnerTotal = totalLearners.toString().padStart(2, '0')
                text = "$total/$learnerTotal"
            }
        }

        if(totalInProgress > 0){
            view?.findViewById<TextView>(R.id.tv_total_learners_in_progress)?.apply {
                val total = totalInProgress.toString().padStart(2, '0')
                val learnerTotal = totalLearners.toString().padStart(2, '0')
                text = "$total/$learnerTotal"
            }
        }

        if(totalNotStarted > 0) {
            view?.findViewById<TextView>(R.id.tv_total_learners_not_started)?.apply {
                val total = totalNotStarted.toString().padStart(2, '0')
                val learnerTotal = totalLearners.toString().padStart(2, '0')
                text = "$total/$learnerTotal"
            }
        }

        // Each slice's size is its count and its colour matches the color_code its row passes to
        // step 3. For example, 2, 3, 5 and 10 give the assessed slice half the circle.
        val data = ArrayList<SliceValue>()
        data.add(SliceValue(totalNotEligable.toFloat(), ContextCompat.getColor(requireActivity(), R.color.red_color)))
        data.add(SliceValue(totalInProgress.toFloat(), ContextCompat.getColor(requireActivity(), R.color.blue_color)))
        data.add(SliceValue(totalNotStarted.toFloat(), ContextCompat.getColor(requireActivity(), R.color.not_started_color)))
        data.add(SliceValue(totalAssessed.toFloat(), ContextCompat.getColor(requireActivity(), R.color.green_100)))
        val pieChartData = PieChartData(data)
        // The centre circle draws the chart as a ring instead of a full disc.
        pieChartData.setHasCenterCircle(true)

        view?.findViewById<PieChartView>(R.id.chart)?.apply {
            setPieChartData(pieChartData)
        }
    }

    /**
     * Prepares the chosen group's entries for display and moves to step 3.
     */
    private fun displayLearnerList(progressReport: LearnerAssessmentProgress, learners: List<Learner>) {
        for (q in progressReport.learners_filtered) {
            // The name comes from the filtered pool. If no learner matches, both parts are empty
            // and trim leaves ""; with only a first name such as "Ann", the trailing space is
            // removed.
            val learner = learners.firstOrNull { it.id == q.learner_id }
            q.learner_name = "${learner?.first_name ?: ""} ${learner?.last_name ?: ""}".trim()
            // Entries built from a bare id have no question total, so the report's total is copied
            // onto each one.
            q.total_questions = progressReport.total_questions
        }

        val viewAssessmentProgressStep3Fragment = ViewAssessmentProgressStep3Fragment()
        // Step 3 gets this fragment's own arguments bundle, so the report and the color_code
        // written in onClick go with it.
        viewAssessmentProgressStep3Fragment.arguments = arguments
        // If HomeScreen.homeScreen is null, the safe call skips loadPage and no page opens.
        HomeScreen.homeScreen?.loadPage(viewAssessmentProgressStep3Fragment)
    }
}
