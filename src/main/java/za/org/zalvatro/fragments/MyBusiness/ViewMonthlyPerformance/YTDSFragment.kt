/*
 * Shows the current school's year-to-date monthly income and expense figures and opens a month's
 * revenue detail on request. After the view is created, the fragment fills the header, attaches
 * the back button and twelve month-detail buttons to onClick, and loads the year's summary on a
 * background thread. The callback stores the result in dataset and posts databind to the UI
 * thread. databind fills twelve month rows, each with numbers and four stacked column charts,
 * using views it finds by generated resource names, then sums the actual figures into a profit or
 * loss line. A month button fetches that month's revenue detail and hands it to
 * YTDMonthlyPerformanceFragment.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.Column
import lecho.lib.hellocharts.model.ColumnChartData
import lecho.lib.hellocharts.model.SubcolumnValue
import lecho.lib.hellocharts.view.ColumnChartView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.YTDIncome
import za.org.zalvatro.activity.HomeScreen

class YTDSFragment : Fragment(),View.OnClickListener {
    /**
     * The inflated layout. databind finds every month view through it, so databind can only work
     * after onCreateView has run.
     */
    private var root: View? = null
    /**
     * Replaced as a whole by the fetchTargetsAnnual callback. databind reads entries 0 to 11 as
     * January to December, so it needs at least twelve entries in month order; the empty starting
     * list would throw if databind ran first.
     */
    var dataset :  List<YTDIncome> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_ytd, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based (January is 0), which matches the index that getMonth
        // expects; in March currentMonth is 2 and getMonth returns "March".
        val currentMonth = cal.get(Calendar.MONTH)

        requireView().findViewById<TextView>(R.id.tv_school_name).text = "GROW with "+DataManager.schoolInstance.name
        // Produces text such as "JANUARY <year> to MARCH <year>", where the end month is the
        // current one.
        requireView().findViewById<TextView>(R.id.tv_YToD).text = "JANUARY "+currentYear+" to "+getMonth(currentMonth).uppercase(Locale.getDefault())+" "+currentYear
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

        // All twelve month-detail views share this fragment as their listener, and onClick tells
        // them apart by view id.
        requireView().findViewById<TextView>(R.id.btndetails1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails2).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails3).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails4).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails5).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails6).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails7).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails8).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails9).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails10).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails11).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btndetails12).setOnClickListener(this)

        // Runs after the listeners are set, so the buttons are live while the summary is still
        // loading.
        fetchTargetsAnnual(currentYear)
    }

    override fun onClick(p0: View?) {
        val cal = Calendar.getInstance()
        // The year is read again at click time rather than stored from onViewCreated.
        val currentYear = cal.get(Calendar.YEAR)

        when(p0?.id){
            R.id.btnBack->{
                // go back
                activity?.onBackPressed()
            }
            // Month numbers in these branches are 1-based (January is 1), unlike the zero-based
            // index used by getMonth and databind; they go to getRevenueDetail and into the
            // arguments bundle unchanged.
            R.id.btndetails1->{
                // January
                val targetMonth = 1
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails2->{
                // February
                val targetMonth = 2
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails3->{
                // March
                val targetMonth = 3
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails4->{
                // April
                val targetMonth = 4
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails5->{
                // May
                val targetMonth = 5
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails6->{
                // June
                val targetMonth = 6
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails7->{
                // July
                val targetMonth = 7
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails8->{
                // August
                val targetMonth = 8
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails9->{
                // September
                val targetMonth = 9
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails10->{
                // October
                val targetMonth = 10
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails11->{
                // November
                val targetMonth = 11
                fetchRevenueDetail(targetMonth,currentYear)
            }
            R.id.btndetails12->{
                // December
                val targetMonth = 12
                fetchRevenueDetail(targetMonth,currentYear)
            }
        }
    }

    // fetchTargetsAnnual -------------------------------------------------------------------------
    private fun fetchTargetsAnnual(tYear:Int){

        // The `!!` throws a NullPointerException when the school has no id, before any loader is
        // shown.
        val schoolId = DataManager.schoolInstance.id!!

        // The loader is created on the calling thread and dismissed from the worker thread once
        // getPerformanceYTDSummary returns.
        val dialog = activity?.showloader()
        thread(start = true) {
            // The fragment must be attached here, because the cast of a null activity to Context
            // throws.
            DataFacade(activity as Context).schoolRepository.getPerformanceYTDSummary(schoolId, tYear){
                // A null result throws at `!!`, so nothing is bound and dataset keeps its previous
                // value.
                dataset = it!!

                // databind touches views, so it is posted to the UI thread; if the activity is
                // gone, the binding is skipped.
                activity?.runOnUiThread {
                    databind()
                }
            }
            dialog?.dismiss()
        }

    }

    /**
     * Binds the first twelve dataset entries to rows 1 to 12 of the layout, then computes profit
     * or loss from every entry. For each row it sets the month label, rounds the four totals into
     * text, and draws four charts: income through drawIncomeCharts and expense inline with the
     * same stacking scheme.
     */
    fun databind(){
        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)

        for(i in 0..11){

            // Row views are resolved by name, so for i = 0 the lookup is "tv_month_1".
            // getIdentifier returns 0 for an unknown name, and the null-safe calls then leave that
            // view untouched.
            val tvMonth = root?.findViewById<TextView>(resources.getIdentifier("tv_month_"+(i+1),"id", activity?.packageName.toString()))
            tvMonth?.text = getMonth(i).uppercase(Locale.getDefault())+" "+currentYear

            // Entry i is taken to be month i + 1; fewer than twelve entries throws
            // IndexOutOfBoundsException.
            val tPerformance = dataset[i]

            // A missing section or value at any level counts as 0, so a month with no data still
            // draws with zeros.
            val totalActualIncome = tPerformance.incomes?.actual?.income ?: 0f
            val totalTargetIncome = tPerformance.incomes?.target?.target ?: 0f
            val totalActualExpense = tPerformance.expenses?.actual?.expense ?: 0f
            val totalTargetExpense = tPerformance.expenses?.target?.target ?: 0f

            //INCOME
            val tvActualIncome = root?.findViewById<TextView>(resources.getIdentifier("tvActualIncome"+(i+1),"id", activity?.packageName.toString()))
            val tvTargetIncome = root?.findViewById<TextView>(resources.getIdentifier("tvTargetIncome"+(i+1),"id", activity?.packageName.toString()))

            //EXPENSES
            val tvActualExpense = root?.findViewById<TextView>(resources.getIdentifier("tvActualExpense"+(i+1),"id", activity?.packageName.toString()))
            val tvTargetExpense = root?.findViewById<TextView>(resources.getIdentifier("tvTargetExpense"+(i+1),"id", activity?.packageName.toString()))

           // INCOME CHARTS
            val chartActualIncome = root?.findViewById<ColumnChartView>(resources.getIdentifier("progressActualIncome"+(i+1),"id", activity?.packageName.toString()))
            val chartTargetIncome = root?.findViewById<ColumnChartView>(resources.getIdentifier("progressTargetIncome"+(i+1),"id", activity?.packageName.toString()))

            // EXPENSE CHARTS
            val chartActualExpense = root?.findViewById<ColumnChartView>(resources.getIdentifier("progressActualExpense"+(i+1),"id", activity?.packageName.toString()))
            val chartTargetExpense = root?.findViewById<ColumnChartView>(resources.getIdentifier("progressTargetExpense"+(i+1),"id", activity?.packageName.toString()))

            //CHARTS COLORS
            val actualProgressColorExpense = "#FA7F7F" // 250;127;127;
            val targetProgressColorExpense = "#ED1C24" // 237;28;36;
            val targetBackColorExpense = "#DEDFE0" //  222;223;224;

            // roundToInt rounds half upward, so 1234.5 shows as "1235"; text views that are
            // missing are skipped.
            if (tvActualIncome != null) { tvActualIncome.text = totalActualIncome.roundToInt().toString() }
            if (tvTargetIncome != null) { tvTargetIncome.text = totalTargetIncome.roundToInt().toString() }
            if (tvActualExpense != null) { tvActualExpense.text = totalActualExpense.roundToInt().toString() }
            if (tvTargetExpense != null) { tvTargetExpense.text = totalTargetExpense.roundToInt().toString() }

            // Unlike the text views, both income charts must exist, because the `!!` throws if
            // either lookup found nothing.
            drawIncomeCharts(totalActualIncome,totalTargetIncome,chartActualIncome!!,chartTargetIncome!!)

            // draw expense
            val columnsStack: MutableList<Column> = ArrayList()
            // The actual-expense column starts with the actual amount. When the target is higher,
            // a grey segment adds the difference, so actual 300 and target 500 stack as 300 + 200
            // = 500.
            var subColumnsStack: MutableList<SubcolumnValue?> = ArrayList()
            subColumnsStack.add(SubcolumnValue(totalActualExpense, Color.parseColor(actualProgressColorExpense)))

            // When actual is equal to or above target, no grey segment is added and the column is
            // just the actual amount.
            if(totalTargetExpense > totalActualExpense){
                subColumnsStack.add(SubcolumnValue(totalTargetExpense-totalActualExpense, Color.parseColor(targetBackColorExpense)))
            }

            val column = Column(subColumnsStack)

            // chart config
            columnsStack.add(column)
            val data = ColumnChartData(columnsStack)
            // Columns are now stacked
            data.isStacked = true
            // set the axis
            val axisX: Axis? = null
            // Setting both axes to null leaves this chart without bottom and left axes, so only
            // the column is drawn.
            val axisY: Axis? = null
            data.axisXBottom = axisX
            data.axisYLeft = axisY
            // Load chart data
            if (chartActualExpense != null) { chartActualExpense.setColumnChartData(data) }


            val columnsStackTe: MutableList<Column> = ArrayList()
            var subColumnsStackTe: MutableList<SubcolumnValue?> = ArrayList()
            // The target-expense column mirrors the one above it: the target amount, plus a grey
            // segment for any overshoot. Target 500 and actual 650 stack as 500 + 150, so in both
            // charts the column height is the larger of the two values.
            subColumnsStackTe.add(SubcolumnValue(totalTargetExpense, Color.parseColor(targetProgressColorExpense)))
            if(totalActualExpense > totalTargetExpense) {
                subColumnsStackTe.add(SubcolumnValue(totalActualExpense-totalTargetExpense, Color.parseColor(targetBackColorExpense)))
            }

            val columnTe = Column(subColumnsStackTe)
            // chart config
            columnsStackTe.add(columnTe)
            val dataTe = ColumnChartData(columnsStackTe)
            // Columns are now stacked
            dataTe.isStacked = true
            // set the axis
            val axisXTe: Axis? = null
            val axisYTe: Axis? = null
            dataTe.axisXBottom = axisXTe
            dataTe.axisYLeft = axisYTe
            // Load chart data
            if (chartTargetExpense != null) { chartTargetExpense.setColumnChartData(dataTe) }



        }

        // remove empty
        val dataCleaned = dataset.filter {
            (it.incomes?.actual?.income ?: 0) != 0
        }

        // calc total income
        var consolidatedTotalIncome = 0f
        // Sums actual income over every dataset entry, not only the first twelve, and null values
        // add nothing. Incomes of 1000, 0 and 2500 give 3500.
        val incomeArr : MutableList<Float> = ArrayList()
        dataCleaned.forEach{ it ->
            it.incomes?.actual?.income?.let { incomeArr.add(it) }
        }
        consolidatedTotalIncome = incomeArr.sum()

        // remove empty
         val ddataCleaned = dataset.filter {
            (it.expenses?.actual?.expense ?: 0) != 0
        }
        // calc total expenses
        var consolidatedTotalExpense = 0f
        // Sums actual expense the same way over every entry.
        val expArr : MutableList<Float> = ArrayList()
        ddataCleaned.forEach{ it ->
            it.expenses?.actual?.expense?.let { expArr.add(it) }
        }
        consolidatedTotalExpense = expArr.sum()
        // With income 3500 and expense 4200 this gives -700, which is shown as "Loss : R -700" in
        // red. toInt truncates toward zero, so -700.9 also shows -700.
        val profitLoss = consolidatedTotalIncome - consolidatedTotalExpense
        if(profitLoss < 0){
            val lostAmount = profitLoss.toInt()
            requireView().findViewById<TextView>(R.id.tv_ProfitLoss).text = "Loss : R "+lostAmount
            requireView().findViewById<TextView>(R.id.tv_ProfitLoss).setTextColor(Color.parseColor("#ED1C24"))
        }else{
            // A result of exactly zero lands in this branch and is shown as a profit.
            requireView().findViewById<TextView>(R.id.tv_ProfitLoss).text =  "Profit : R "+profitLoss.toInt()
        }

    }

    private fun getMonth(currentMonth :Int): String {
        // The index is zero-based, from 0 for January to 11 for December. DateFormatSymbols() uses
        // the default locale, so month names follow the device language.
        return DateFormatSymbols().months[currentMonth]
    }

    // fetchRevenueDetail -------------------------------------------------------------------------
    private fun fetchRevenueDetail(targetMonth: Int, targetYear: Int){

        // As in fetchTargetsAnnual, a missing school id throws before the loader appears.
        val schoolId = DataManager.schoolInstance.id!!

        val dialog = activity?.showloader()
        thread(start = true) {
            // The month is passed 1-based. Navigation happens inside this callback and is not
            // posted through runOnUiThread, unlike databind.
            DataFacade(activity as Context).schoolRepository.getRevenueDetail(schoolId, targetYear, targetMonth){
                val revenueDetail = it

                // go to monthly
                val gotoNextFragment = YTDMonthlyPerformanceFragment()
                val bundle = Bundle()
                // Anything that reads these arguments must use the same three keys:
                // "revenue_detail", "targetMonth" and "targetYear".
                bundle.putParcelable("revenue_detail", revenueDetail)
                bundle.putInt("targetMonth",targetMonth)
                bundle.putInt("targetYear",targetYear)
                gotoNextFragment.arguments = bundle
                // When HomeScreen.homeScreen is null, the safe call skips navigation, and the user
                // only sees the loader close.
                HomeScreen.homeScreen?.loadPage(gotoNextFragment)
            }
            // Runs after getRevenueDetail returns on this worker thread.
            dialog?.dismiss()
        }

    }


    // drawIncomeCharts -------------------------------------------------------------------------
    private fun drawIncomeCharts(totalActualIncome:Float,totalTargetIncome:Float,chartActualIncome:ColumnChartView,chartTargetIncome:ColumnChartView){

        // Draws the income pair with the same scheme as the expense charts in databind. The actual
        // chart shows actual income, topped with grey up to a higher target. The target chart
        // shows the target, topped with grey up to a higher actual. With actual 800 and target
        // 500, the first chart is one green segment of 800 and the second is 500 plus 300 grey.
        val actualProgressColor = "#009444"
        val targetProgressColor = "#8DC63F"
        val targetBackColorIncome = "#DEDFE0" //  222;223;224;

        // draw income
        val columnsStack: MutableList<Column> = ArrayList()
        var subColumnsStack: MutableList<SubcolumnValue?> = ArrayList()
        subColumnsStack.add(SubcolumnValue(totalActualIncome, Color.parseColor(actualProgressColor)))

        // There is no grey segment when actual already meets or passes the target.
        if(totalTargetIncome > totalActualIncome){
            subColumnsStack.add(SubcolumnValue(totalTargetIncome-totalActualIncome, Color.parseColor(targetBackColorIncome)))
        }

        val column = Column(subColumnsStack)

        // chart config
        columnsStack.add(column)
        val data = ColumnChartData(columnsStack)
        // Columns are now stacked
        data.isStacked = true
        // set the axis
        val axisX: Axis? = null
        // Null axes leave the chart with only the stacked column drawn.
        val axisY: Axis? = null
        data.axisXBottom = axisX
        data.axisYLeft = axisY
        // Load chart data
        chartActualIncome.setColumnChartData(data)


        val columnsStackTe: MutableList<Column> = ArrayList()
        var subColumnsStackTe: MutableList<SubcolumnValue?> = ArrayList()
        subColumnsStackTe.add(SubcolumnValue(totalTargetIncome, Color.parseColor(targetProgressColor)))
        // The grey overshoot segment is added only when actual income is strictly above the
        // target.
        if(totalActualIncome > totalTargetIncome) {
            subColumnsStackTe.add(SubcolumnValue(totalActualIncome-totalTargetIncome, Color.parseColor(targetBackColorIncome)))
        }

        val columnTe = Column(subColumnsStackTe)
        // chart config
        columnsStackTe.add(columnTe)
        val dataTe = ColumnChartData(columnsStackTe)
        // Columns are now stacked
        dataTe.isStacked = true
        // set the axis
        val axisXTe: Axis? = null
        val axisYTe: Axis? = null
        dataTe.axisXBottom = axisXTe
        dataTe.axisYLeft = axisYTe
        // Load chart data
        chartTargetIncome.setColumnChartData(dataTe)
    }

}
