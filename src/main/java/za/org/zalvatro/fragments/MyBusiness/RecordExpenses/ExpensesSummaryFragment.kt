/*
 * Shows a school's expense summary as two stacked column charts, actual against target, with a
 * two-column colour legend, and sends the user to the screen for recording the chosen expense
 * type. The SchoolExpenseSummary is taken from the dataset property or from the "expense_summary"
 * argument, then bound to the text views, charts and legend before the spinner and buttons are set
 * up. Chart slices and legend swatches both get their colour by turning an expense name into a
 * colour resource name. Choosing the first expense type loads staff salaries on a worker thread
 * into DataManager.Factory.schoolExpenseList before the salary screen opens; the other choices
 * pass a Bundle to the next fragment.
 */
package za.org.zalvatro.fragments.MyBusiness.RecordExpenses

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import lecho.lib.hellocharts.model.Column
import lecho.lib.hellocharts.model.ColumnChartData
import lecho.lib.hellocharts.model.SubcolumnValue
import lecho.lib.hellocharts.view.ColumnChartView

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.EXPENSE_TYPES
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.ExpenseBreakup
import za.org.zalvatro.data.models.SchoolExpenseSummary
import za.org.zalvatro.fragments.MyBusiness.MyBusinessFragment

class ExpensesSummaryFragment : Fragment(), View.OnClickListener {
    /**
     * Summary being displayed; if a caller assigns it before the view is created, it wins over the
     * "expense_summary" argument.
     */
    var dataset : SchoolExpenseSummary? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_expenses_summary, container, false)

    }

    /**
     * Order matters here: databind and fetchExpenseTypes both use requireView, so they can only
     * run once the view exists, and the buttons are wired last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (dataset == null){
            dataset = arguments?.getParcelable("expense_summary")
        }
        databind()
        fetchExpenseTypes()
        view.findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }


    /**
     * Back always returns to MyBusinessFragment; Next branches on the spinner choice, whose
     * entries are built in fetchExpenseTypes.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                val fragment = MyBusinessFragment()
                fragment?.let {
                    HomeScreen.homeScreen?.loadPage(
                        it,
                        "Business"
                    )
                }
            }
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                var fragment : Fragment
                // Position 0 is the "Expense Type" placeholder added in fetchExpenseTypes, so
                // nothing has been chosen yet.
                if (requireView().findViewById<Spinner>(R.id.spinner_expense_type).selectedItemPosition == 0){
                    Toast.makeText(activity, getString(R.string.please_indicate_expense_type), Toast.LENGTH_LONG).show()
                } else if (requireView().findViewById<Spinner>(R.id.spinner_expense_type).selectedItem.toString() == EXPENSE_TYPES.first()) {
                    // The list is cleared before the fetch so the salary screen never shows rows
                    // from an earlier load.
                    DataManager.Factory.schoolExpenseList = emptyList()
                    fetchExpenseSalaries()
                } else if (requireView().findViewById<Spinner>(R.id.spinner_expense_type).selectedItem.toString() == EXPENSE_TYPES.last()) {
                    val expenseName = requireView().findViewById<Spinner>(R.id.spinner_expense_type).selectedItem.toString()
                    // Matches by exact expense name in both breakups; an absent entry counts as an
                    // amount of 0.
                    val target = dataset?.target?.breakup?.other_expenses?.firstOrNull { it.expense_name==expenseName  }
                    val actual = dataset?.actual?.breakup?.other_expenses?.firstOrNull { it.expense_name==expenseName  }
                    val targetAmount = target?.expense_amount ?: 0
                    val actualAmount = actual?.expense_amount ?: 0

                    fragment = RecordLoanExpenseFragment()
                    // Replaces this fragment's own arguments with a fresh Bundle, which is then
                    // handed to the loan fragment.
                    arguments = Bundle()
                    arguments?.let{
                        it.putString("expenseType", expenseName)
                        // Outstanding amount is target minus actual, e.g. 1000 - 400 = 600 is
                        // passed; if actual is 1200 the difference is negative and no
                        // "expenseAmount" key is written.
                        val expense = targetAmount - actualAmount
                        if(expense > 0)
                            it.putInt("expenseAmount", expense)
                    }

                    fragment.arguments = arguments
                    fragment.let {
                        HomeScreen.homeScreen?.loadPage(
                            it,
                            "Business"
                        )
                    }

                } else {
                    // Any other choice reuses this fragment's arguments, adding the current
                    // summary under "expense_summary" when one is held.
                    fragment = RecordOtherExpenseFragment()

                    if(dataset != null) {
                        arguments?.putParcelable("expense_summary", dataset)
                    }
                    fragment.arguments = arguments
                    fragment.let {
                        HomeScreen.homeScreen?.loadPage(
                            it,
                            "Business"
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds two single-column stacked charts, "Actual" and "Target", then the legend. Each column
     * is the list of SubcolumnValue slices added below, stacked in the order added.
     */
    private fun databind() {
        // Missing amounts fall back to 0, so the padding checks below then add no white slice.
        val actual = dataset?.actual?.amount?.toInt() ?: 0
        val target = dataset?.target?.amount?.toInt() ?: 0

        requireView().findViewById<TextView>(R.id.tv_expense_summary_title).text = getString(R.string.expense_summary_as_on, Utils.today())
        requireView().findViewById<TextView>(R.id.tv_expense_actual).text = "R${actual}"
        requireView().findViewById<TextView>(R.id.tv_expense_target).text = "R${target}"

        val columns : MutableList<Column> = ArrayList()
        val values: MutableList<SubcolumnValue> = ArrayList()
        // The actual column starts with the salary slice whenever staff_salary is present, even
        // when it is 0.
        dataset?.actual?.breakup?.staff_salary?.let {
            values.add(SubcolumnValue(it.toFloat(), resources.getColor(R.color.salary)))
        }
        // Zero and null amounts are dropped, so only slices with a height reach the chart.
        dataset?.actual?.breakup?.other_expenses?.filter { (it.expense_amount ?: 0) != 0 }
            ?.forEach {
                val expense = it.expense_amount!!
                // Colour resource name comes from the expense name: lowercased, "/" and ","
                // removed, spaces turned into underscores, e.g. "Rent, Water" becomes
                // "rent_water", which is then looked up as a colour in this package.
                val color = it.expense_name?.lowercase()?.replace("/","")?.replace(",","")?.replace(" ","_")
                    ?.lowercase()
                    ?.let { it1 ->
                        resources.getColor (
                            resources.getIdentifier(
                                it1, "color", activity?.packageName))
                    }
                values.add(SubcolumnValue(expense.toFloat(), color!!))
            }
        // Pad the shorter bar in white so both columns reach the same height
        if(target > 0 && target > actual) {
            // For example actual 300 and target 500 puts a white slice of 200 on top of the actual
            // column.
            values.add(SubcolumnValue(target - actual.toFloat(), Color.parseColor("#FFFFFF")))
        }

        columns.add(Column(values))

        var columnChartData: ColumnChartData?
        // Set stacked flag.
        var data = ColumnChartData(columns)
        data.isStacked = true
        // Both axes are removed so only the bare stacked bar is shown.
        data.setAxisXBottom(null)
        data.setAxisYLeft(null)

        columnChartData = data
        requireView().findViewById<ColumnChartView>(R.id.Actual).columnChartData = columnChartData;

        val targetColumns : MutableList<Column> = ArrayList()
        val targetValues: MutableList<SubcolumnValue> = ArrayList()
        // The target column stacks the other expenses first and the salary last, the reverse of
        // the actual column.
        dataset?.target?.breakup?.other_expenses?.filter { (it.expense_amount ?: 0) != 0 }
            ?.forEach {
                val expense = it.expense_amount!!
                val color = it.expense_name?.lowercase()?.replace("/","")?.replace(",","")?.replace(" ","_")
                    ?.lowercase()
                    ?.let { it1 ->
                        resources.getColor (
                            resources.getIdentifier(
                                it1, "color", activity?.packageName))
                    }
                targetValues.add(SubcolumnValue(expense.toFloat(), color!!))
            }
        // Unlike the actual column, a target salary of 0 adds no slice.
        dataset?.target?.breakup?.staff_salary?.let {
            if(it != 0){
                val color = "salary".lowercase()?.let { it1 ->
                    resources.getColor (
                        resources.getIdentifier(
                            it1, "color", activity?.packageName))
                }
                targetValues.add(SubcolumnValue(it.toFloat(), color!!))
            }

        }
        // Mirror of the padding above: actual 800 and target 500 adds a white slice of 300 to the
        // target column.
        if(actual > 0 && actual > target) {
            targetValues.add(SubcolumnValue(actual - target.toFloat(), Color.parseColor("#FFFFFF")))
        }

        targetColumns.add(Column(targetValues))

        var data2 = ColumnChartData(targetColumns)
        data2.isStacked = true
        data2.setAxisXBottom(null)
        data2.setAxisYLeft(null)

        columnChartData = data2
        requireView().findViewById<ColumnChartView>(R.id.Target).columnChartData = columnChartData;

        bindLegend()
    }


    /**
     * Legend entries come only from the actual breakup: salary first under the name "Salary",
     * which maps to the "salary" colour, then every non-zero other expense.
     */
    private fun bindLegend(){
        val legendDataList : MutableList<ExpenseBreakup> = ArrayList()
        val legendDataList_1 : MutableList<ExpenseBreakup> = ArrayList()
        val legendDataList_2 : MutableList<ExpenseBreakup> = ArrayList()

        dataset?.actual?.breakup?.staff_salary?.let{
          legendDataList.add(ExpenseBreakup("Salary", it))
        }
        val filtered_list = dataset?.actual?.breakup?.other_expenses?.filter{ (it.expense_amount ?: 0) != 0}
        // When the actual breakup has no other_expenses list, no entries are added.
        legendDataList.addAll(filtered_list ?: emptyList())
        // Split the legend entries alternately into two columns
        for (i in 0..legendDataList.size-1 step 2){
            legendDataList_1.add(legendDataList[i])
            if(i+1 < legendDataList.size){
                legendDataList_2.add(legendDataList[i+1])
            }
        }
        val adapter = ExpenseSummartLegendAdapter(activity!!, legendDataList_1, legendDataList_2)
        requireView().findViewById<RecyclerView>(R.id.rvLegend).adapter = adapter
        // Nested scrolling is turned off on the legend list.
        requireView().findViewById<RecyclerView>(R.id.rvLegend).isNestedScrollingEnabled = false
    }

    private fun fetchExpenseTypes() {
        // Spinner offers the first and last EXPENSE_TYPES plus "Other Expenses"; onClick compares
        // the selected text against those same first and last values.
        val expenseTypes = mutableListOf(EXPENSE_TYPES.first(),EXPENSE_TYPES.last(),"Other Expenses")
        expenseTypes.add(0, "Expense Type")
        val arrayAdapter = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item,
            expenseTypes
        )
        arrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_expense_type).adapter = arrayAdapter
    }

    /**
     * Fetches staff for the current school, keeps those that are active, not temporary and started
     * on or before today, sorts them by lowercased first name, seeds their salary fields and opens
     * RecordSalaryExpenseFragment.
     */
    private fun fetchExpenseSalaries() {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val lifecycleOwner = activity
        val loader = lifecycleOwner?.let { showloader(it) }

        // The repository call runs off the main thread while the loader is shown; the loader is
        // dismissed from this worker thread once getExpenseByStaff returns.
        thread(start = true) {
            val dataFacade =  DataFacade(activity)
            dataFacade.schoolRepository.getExpenseByStaff(schoolId){ list ->
                DataManager.Factory.schoolExpenseList = list!!.filter{ employee ->
                    employee.is_active == true.toInt()
                            && employee.is_temporary == false.toInt()
                            && employee.staff_started_on.toDate("yyyy-MM-dd").timeInMillis <= Utils.today().toDate().timeInMillis
                }.sortedBy {it.staff_first_name!!.lowercase()}
                // Each kept staff member starts with the full total_salary due, nothing paid, and
                // today as the payment date.
                for (item in DataManager.Factory.schoolExpenseList){
                    item.salary_due = item.total_salary?.toFloat()
                    item.salary_paid = 0.0f
                    item.salary_paid_on = Utils.today()
                }
                HomeScreen.homeScreen?.loadPage(RecordSalaryExpenseFragment(),"Business")
            }
            loader?.dismiss()
        }
    }

    /**
     * Each row pairs the entry at the same index from two lists, left from the first and right
     * from the second.
     */
    class ExpenseSummartLegendAdapter(private val context: Context,
                                      private val dataList_1: List<ExpenseBreakup>,
                                      private val dataList_2: List<ExpenseBreakup>)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.fragment_expenses_summary_row, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            // Row count follows the first list, which is never shorter than the second because
            // bindLegend fills it first on every pass.
            return dataList_1.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder: ViewHolder = holder as ViewHolder
            val obj_1 = dataList_1[position]
            var obj_2 : ExpenseBreakup? = null
            val expenseName_1 = obj_1.expense_name
            val expenseAmount_1 = obj_1.expense_amount
            // The second list is one shorter when the entry total is odd, so the last row may have
            // no right item.
            if (position < dataList_2.size) {
                obj_2 = dataList_2[position]
            }

            val color = expenseName_1?.lowercase()?.replace("/","")?.replace(",","")?.replace(" ","_")
                ?.let { context.resources.getColor(context.resources.getIdentifier(it.lowercase(), "color", context.packageName)) }
            viewHolder.vwColor_1?.setBackgroundColor(color!!)
            viewHolder.tvExpense_1?.text = expenseName_1 + " R" + expenseAmount_1  + ""

            if (obj_2 != null) {
                val expenseName_2 = obj_2?.expense_name
                val expenseAmount_2 = obj_2?.expense_amount
                val color_2 = expenseName_2?.lowercase()?.replace("/","")?.replace(",","")?.replace(" ","_")
                    ?.let { context.resources.getColor(context.resources.getIdentifier(it.lowercase(), "color", context.packageName)) }
                viewHolder.vwColor_2?.setBackgroundColor(color_2!!)
                // The right swatch and text are made visible only when a right item exists.
                viewHolder.vwColor_2?.visibility = View.VISIBLE
                viewHolder.tvExpense_2?.text = expenseName_2 + " R" + expenseAmount_2 + ""
                viewHolder.tvExpense_2?.visibility = View.VISIBLE
            }
        }


        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // Returning the position makes every row its own view type, so RecyclerView never
            // recycles one row's holder for another and visibility set for one row cannot carry
            // over.
            return position
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vwColor_1 = itemView.findViewById<View>(R.id.vwColor_1)
            val vwColor_2 = itemView.findViewById<View>(R.id.vwColor_2)
            val tvExpense_1 = itemView.findViewById<TextView>(R.id.tvExpense_1)
            val tvExpense_2 = itemView.findViewById<TextView>(R.id.tvExpense_2)
        }
    }



}
