/*
 * Shows one month's performance for the current school as paired progress bars and stacked column
 * charts, then opens detail pages on tap. Once the view exists, it reads the chosen year and month
 * from the fragment arguments and starts a background revenue-summary task with a loader dialog.
 * The two nullable dataset fields hold the fetched revenue and learner-count results, and
 * manageGraph reads only those fields and the school instance. Each click handler copies whichever
 * of those fields its detail page needs into a new Bundle and hands the fragment to the home
 * screen for display.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Locale
import kotlin.concurrent.thread
import lecho.lib.hellocharts.model.Column
import lecho.lib.hellocharts.model.ColumnChartData
import lecho.lib.hellocharts.model.SubcolumnValue
import lecho.lib.hellocharts.view.ColumnChartView
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolPerformanceRevenue
import za.org.zalvatro.data.models.SchoolStandarNonStanderLearner

class ViewPerformanceStep1Fragment : Fragment(), View.OnClickListener {

    /**
     * Revenue summary for the selected month; it stays null until filled, and manageGraph then
     * treats every amount as 0.
     */
    var dataset: SchoolPerformanceRevenue? = null
    /**
     * Learner-count summary for the selected month; while it is null, the actual learner count
     * reads as 0 in manageGraph.
     */
    var datasetLearnerCount: SchoolStandarNonStanderLearner? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_view_performance_step1, container, false)
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // The school name is upper-cased with the device's default locale, so the result can
        // differ by language setting.
        view.findViewById<TextView>(R.id.tv_school_name).text = "GROW with "+DataManager.schoolInstance.name.uppercase(Locale.getDefault())
        view.findViewById<TextView>(R.id.tvTitle).text = arguments?.getString("targetMonthYear")

        // getInt gives 0 for a missing key, so the `!!` only throws when the fragment has no
        // arguments Bundle at all.
        val targetYear = arguments?.getInt("SelectedYear")!!
        val targetMonth = arguments?.getInt("SelectedMonth")!!
        // Starts the fetch before the click listeners are attached, so a tap can arrive while both
        // dataset fields are still null.
        getPerformanceRevenueSummary(targetYear,targetMonth)
        view.findViewById<TextView>(R.id.tvEnrolledLearners).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvTotalIncome).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvTotalExpenses).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        when (v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                this.activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.tvEnrolledLearners -> {
                val enrolledLearnersFragment = EnrolledLearnersFragment()
                val args = Bundle()
                // Each detail page gets the same title string; the Bundle keys, including their
                // exact spelling, are what the receiving fragment must read back.
                args.putString("targetMonthYear", arguments?.getString("targetMonthYear"))
                // If the learner count has not arrived yet, a null Parcelable is stored under this
                // key.
                args.putParcelable("LearnerCountSummary", datasetLearnerCount)
                
                enrolledLearnersFragment.arguments = args
                HomeScreen.homeScreen?.loadPage(enrolledLearnersFragment)
            }
            za.org.zalvatro.giraffe.R.id.tvTotalIncome -> {
                val totalIncomeFragment = TotalIncomeFragment()
                val args = Bundle()
                args.putString("targetMonthYear", arguments?.getString("targetMonthYear"))
                // Income details get both datasets, while the expenses page below gets only the
                // revenue summary.
                args.putParcelable("PerformaceRevenueSummary", dataset)
                args.putParcelable("datasetLearnerCount", datasetLearnerCount)
                totalIncomeFragment.arguments = args
                HomeScreen.homeScreen?.loadPage(totalIncomeFragment)
            }
            za.org.zalvatro.giraffe.R.id.tvTotalExpenses -> {
                val totalExpensesFragment = TotalExpensesFragment()
                val args = Bundle()
                args.putString("targetMonthYear", arguments?.getString("targetMonthYear"))
                args.putParcelable("PerformaceRevenueSummary", dataset)
                totalExpensesFragment.arguments = args
                HomeScreen.homeScreen?.loadPage(totalExpensesFragment)
            }
        }
    }
    /**
     * The school id is read on the calling thread, and `!!` throws there before any thread starts
     * if the school has no id.
     */
    private fun getPerformanceRevenueSummary(year: Int, month: Int) {
        val schoolId = DataManager.schoolInstance.id!!
        val dialog = activity?.showloader()
        // Loads in the background; the loader dialog is handed over to be closed when done
        thread(true) {
            // thread(true) starts the thread at once, and the task object is then invoked directly
            // on that background thread.
            RevenueSummaryTask(this@ViewPerformanceStep1Fragment, schoolId, year, month, dialog)()
        }
    }

    /**
     * Uses the same pattern as the revenue fetch: a loader is shown on the activity, and a
     * background task receives this fragment, the school id, the period and the dialog.
     */
    internal fun fetchSchoolLearnerCountDetails(year: Int, month: Int) {
        val schoolId = DataManager.schoolInstance.id!!
        val dialog = activity?.showloader()
        thread(true) {
            FetchLearnerCountTask(this@ViewPerformanceStep1Fragment,schoolId,year,month,dialog)()
        }
    }

    /**
     * Every pair of bars follows one rule: the larger value fills its bar to 100, and the smaller
     * gets its share of the larger as a percentage, truncated to an int. Equal non-zero values set
     * both bars to 50, and when both are 0 no branch runs, so the bars keep their earlier
     * progress.
     */
    internal fun manageGraph() {

        val actualLearnerCount = datasetLearnerCount?.actual_learner_count ?: 0
        // The school's capacity serves as the target learner count.
        val targetLearnerCount = DataManager.schoolInstance.capacity ?: 0

        if(actualLearnerCount == targetLearnerCount && actualLearnerCount != 0){
            requireView().findViewById<ProgressBar>(R.id.pb_capacity_enrolled_learners).progress = 50
            requireView().findViewById<ProgressBar>(R.id.pb_actual_enrolled_learners).progress = 50
        }

        // Example: 120 enrolled against a capacity of 100 gives an actual bar of 100 and a
        // capacity bar of 100/120·100 = 83.3, shown as 83.
        if(actualLearnerCount > targetLearnerCount){
            requireView().findViewById<ProgressBar>(R.id.pb_actual_enrolled_learners).progress = 100
            // Dividing by a Double avoids integer division, which would give 0 for any ratio below
            // 1.
            var actProg:Double = (targetLearnerCount/actualLearnerCount.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_capacity_enrolled_learners).progress = actProg.toInt()
        }else if (actualLearnerCount < targetLearnerCount){
            requireView().findViewById<ProgressBar>(R.id.pb_capacity_enrolled_learners).progress = 100
            var actProg:Double = (actualLearnerCount/targetLearnerCount.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_actual_enrolled_learners).progress = actProg.toInt()
        }



        // Total actual income is other income plus subsidy plus the actual fees of every fee
        // entry; null parts count as 0.
        var totalActual = (dataset?.incomes?.actual_other_income ?: 0) +
                (dataset?.incomes?.actual_subsidy ?: 0)+
                (dataset?.incomes?.actual_school_fees?.sumOf { it.actual_fees ?: 0 } ?: 0)

        // The target total is built the same way from the targeted subsidy, targeted other income
        // and every targeted fee entry.
        var totalTarget = (dataset?.incomes?.targeted_subsidy ?: 0)+
                (dataset?.incomes?.targeted_other ?: 0)+(dataset?.incomes?.targeted_school_fees?.sumOf { it.targeted_fees ?: 0 } ?: 0)

        if(totalActual == totalTarget && totalActual != 0){
            requireView().findViewById<ProgressBar>(R.id.pb_actual_income).progress = 50
            requireView().findViewById<ProgressBar>(R.id.pb_actual_target).progress = 50
        }
        if(totalActual > totalTarget){
            var actProg:Double = (totalTarget/totalActual.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_actual_income).progress = 100
            // The smaller bar never drops below 1, so a non-zero target against a much larger
            // actual still shows a sliver; for example, a target of 5 against an actual of 1000
            // gives 0.5, which becomes 1.
            requireView().findViewById<ProgressBar>(R.id.pb_actual_target).progress = if(actProg.toInt() <= 0 || actProg.isInfinite()) 1 else actProg.toInt()
        }else if(totalActual < totalTarget){
            // Example: an actual of 3000 against a target of 4000 sets the target bar to 100 and
            // the income bar to 75; an actual of 0 gives 0, which is raised to 1.
            var actProg2:Double = (totalActual/totalTarget.toDouble())*100
            actProg2 = (actProg2/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_actual_target).progress =  100
            requireView().findViewById<ProgressBar>(R.id.pb_actual_income).progress = if(actProg2.toInt() <= 0 || actProg2.isInfinite()) 1 else actProg2.toInt()
        }

        // The two totals are reused for the fee-only comparison, which counts only the per-entry
        // school fees.
        totalActual = (dataset?.incomes?.actual_school_fees?.sumOf { it.actual_fees ?: 0 } ?: 0)
        totalTarget = (dataset?.incomes?.targeted_school_fees?.sumOf { it.targeted_fees ?: 0 } ?: 0)

        if(totalActual == totalTarget && totalActual != 0){
            requireView().findViewById<ProgressBar>(R.id.pb_actusl_fee).progress = 50
            requireView().findViewById<ProgressBar>(R.id.pb_target_fees).progress = 50
        }

        if(totalActual > totalTarget){
            var actProg:Double = (totalTarget/totalActual.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_actusl_fee).progress = 100
            requireView().findViewById<ProgressBar>(R.id.pb_target_fees).progress = if(actProg.toInt() <= 0 || actProg.isInfinite()) 1 else actProg.toInt()

        }else if(totalActual < totalTarget){
            var actProg:Double = (totalActual/totalTarget.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_target_fees).progress = 100
            requireView().findViewById<ProgressBar>(R.id.pb_actusl_fee).progress = if(actProg.toInt() <= 0 || actProg.isInfinite()) 1 else actProg.toInt()
        }


        // The subsidy labels show the raw amounts after an "R" prefix, with 0 when the data is
        // missing.
        requireView().findViewById<TextView>(R.id.tv_Income_Actual_Subsidy).text = "R"+(dataset?.incomes?.actual_subsidy ?: 0).toString()
        requireView().findViewById<TextView>(R.id.tv_Income_Target_Subsidy).text = "R"+(dataset?.incomes?.targeted_subsidy ?: 0).toString()

        totalActual = (dataset?.incomes?.actual_subsidy ?: 0)
        totalTarget = (dataset?.incomes?.targeted_subsidy ?: 0)

        if(totalActual == totalTarget && totalActual != 0){
            requireView().findViewById<ProgressBar>(R.id.pb_Income_Actual_Subsidy).progress = 50
            requireView().findViewById<ProgressBar>(R.id.pb_Income_Target_Subsidy).progress = 50
        }
        if(totalActual > totalTarget){
            var actProg:Double = (totalTarget/totalActual.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_Income_Actual_Subsidy).progress = 100
            requireView().findViewById<ProgressBar>(R.id.pb_Income_Target_Subsidy).progress = if(actProg.toInt() <= 0 || actProg.isInfinite()) 1 else actProg.toInt()

        }else if(totalActual < totalTarget){
            var actProg:Double = (totalActual/totalTarget.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_Income_Target_Subsidy).progress = 100
            requireView().findViewById<ProgressBar>(R.id.pb_Income_Actual_Subsidy).progress = if(actProg.toInt() <= 0 || actProg.isInfinite()) 1 else actProg.toInt()
        }


        // Actual expenses are the sum of the actual staff salaries plus the amounts paid for other
        // expenses.
        totalActual = (dataset?.expenses?.actual_staff_salary?.sumOf { it.actual_salary ?: 0 } ?: 0)+
                (dataset?.expenses?.actual_other_expenses?.sumOf { it.amount_paid ?: 0 } ?: 0)

        // Target expenses are the sum of the salary targets plus the targeted other-expense
        // amounts.
        totalTarget = (dataset?.expenses?.targeted_staff_salary?.sumOf { it.targets ?: 0 } ?: 0)+
                (dataset?.expenses?.targeted_other_expenses?.sumOf { it.amount ?: 0 } ?: 0)

        if(totalActual == totalTarget && totalActual != 0){
            requireView().findViewById<ProgressBar>(R.id.pb_actula_expense).progress = 50
            requireView().findViewById<ProgressBar>(R.id.pb_target_expense).progress = 50
        }
        if(totalActual > totalTarget){
            var actProg:Double = (totalTarget/totalActual.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_actula_expense).progress = 100
            requireView().findViewById<ProgressBar>(R.id.pb_target_expense).progress = if(actProg.toInt() <= 0 || actProg.isInfinite()) 1 else actProg.toInt()
        }else if(totalActual < totalTarget){
            var actProg:Double = (totalActual/totalTarget.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_target_expense).progress =  100
            requireView().findViewById<ProgressBar>(R.id.pb_actula_expense).progress = if(actProg.toInt() <= 0 || actProg.isInfinite()) 1 else actProg.toInt()
        }

        totalActual = (dataset?.expenses?.actual_staff_salary?.sumOf { it.actual_salary ?: 0 } ?: 0)
        // The salary target comes only from targeted other expenses whose type equals "salary"
        // ignoring case; it is compared with the actual staff salaries, not with the staff salary
        // targets.
        totalTarget = (dataset?.expenses?.targeted_other_expenses?.filter { it.expense_type.lowercase(Locale.getDefault()) == "salary" }?.sumOf { it.amount ?: 0 } ?: 0)
        if(totalActual == totalTarget && totalActual != 0){
            requireView().findViewById<ProgressBar>(R.id.pb_actual_salary).progress = 50
            requireView().findViewById<ProgressBar>(R.id.pb_target_salary).progress = 50
        }

        if(totalActual > totalTarget){
            var actProg:Double = (totalTarget/totalActual.toDouble())*100
            actProg = (actProg/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_actual_salary).progress = 100
            // As in the other money pairs, the smaller bar is kept at a minimum of 1.
            requireView().findViewById<ProgressBar>(R.id.pb_target_salary).progress = if(actProg.toInt() <= 0) 1 else actProg.toInt()
        }else if(totalActual < totalTarget){
            var actProg2:Double = (totalActual/totalTarget.toDouble())*100
            actProg2 = (actProg2/100) * 100
            requireView().findViewById<ProgressBar>(R.id.pb_target_salary).progress =  100
            requireView().findViewById<ProgressBar>(R.id.pb_actual_salary).progress = if(actProg2.toInt() <= 0) 1 else actProg2.toInt()
        }
    }

    /**
     * Draws two single-column stacked charts whose columns reach the same height, so their fill
     * levels can be compared. The shorter column is topped up with a neutral segment equal to the
     * difference. Example: an actual of 80 against a target of 100 makes the actual column 80 plus
     * a 20 filler, while the target column is 100 alone.
     */
    public fun drawIncomeCharts(totalActual: Float, totalTarget: Float) {

        val reportColumn1 = mutableListOf<Column>()
        val actual = mutableListOf<SubcolumnValue>()

        actual.add(SubcolumnValue(totalActual, Color.parseColor("#f8931d")))

        // The filler is added only when the target is strictly larger, so equal values give two
        // plain columns with no filler.
        if (totalTarget > totalActual) {
            actual.add(SubcolumnValue((totalTarget - totalActual), Color.parseColor("#DEDFE0")))
        }
        var column: Column = Column(actual)
        reportColumn1.add(column)

        var data = ColumnChartData(reportColumn1)
        // Stacking is what places the filler segment on top of the value rather than beside it.
        data.isStacked = true
        // Both axes are cleared, so the chart shows only the bars, with no scale.
        data.axisXBottom = null
        data.axisYLeft = null
        requireView().findViewById<ColumnChartView>(R.id.TotalIncomeActual).columnChartData = data

        // Target
        val reportColumn2 = mutableListOf<Column>()
        val target = mutableListOf<SubcolumnValue>()
        target.add(SubcolumnValue(totalTarget, Color.parseColor("#919598")))

        // The mirror case: when the actual is larger, the target column gets the filler of actual
        // minus target.
        if (totalActual > totalTarget) {
            target.add(SubcolumnValue((totalActual - totalTarget), Color.parseColor("#DEDFE0")))
        }

        column = Column(target)
        reportColumn2.add(column)

        data = ColumnChartData(reportColumn2)
        data.isStacked = true
        data.axisXBottom = null
        data.axisYLeft = null
        requireView().findViewById<ColumnChartView>(R.id.TotalIncomeTarget).columnChartData = data
    }

    /**
     * Works like drawIncomeCharts but writes to the expense chart views and uses a different
     * colour for the actual segment. Both methods need the fragment's view to exist, because
     * requireView throws otherwise.
     */
    public fun drawExpenseCharts(totalActual: Float, totalTarget: Float) {

        val reportColumn1 = mutableListOf<Column>()
        val actual = mutableListOf<SubcolumnValue>()

        actual.add(SubcolumnValue(totalActual, Color.parseColor("#323294")))

        // The filler of target minus actual tops up the actual column only when the target is
        // strictly larger.
        if (totalTarget > totalActual) {
            actual.add(SubcolumnValue((totalTarget - totalActual), Color.parseColor("#DEDFE0")))
        }
        var column: Column = Column(actual)
        reportColumn1.add(column)

        var data = ColumnChartData(reportColumn1)
        data.isStacked = true
        data.axisXBottom = null
        data.axisYLeft = null
        requireView().findViewById<ColumnChartView>(R.id.TotalExpensesActual).columnChartData = data

        // Target
        val reportColumn2 = mutableListOf<Column>()
        val target = mutableListOf<SubcolumnValue>()
        target.add(SubcolumnValue(totalTarget, Color.parseColor("#919598")))

        // The filler of actual minus target tops up the target column only when the actual is
        // strictly larger.
        if (totalActual > totalTarget) {
            target.add(SubcolumnValue((totalActual - totalTarget), Color.parseColor("#DEDFE0")))
        }

        column = Column(target)
        reportColumn2.add(column)

        data = ColumnChartData(reportColumn2)
        data.isStacked = true
        data.axisXBottom = null
        data.axisYLeft = null
        requireView().findViewById<ColumnChartView>(R.id.TotalExpensesTarget).columnChartData = data
    }

}
