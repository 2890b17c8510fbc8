/*
 * Shows an income statement summary built from a SchoolRevenueSummary parcelable stored in the
 * fragment arguments under "revenue_summary". onViewCreated calls databindDuplicat, which writes
 * the total texts and four stacked single-column charts (actual and target income, actual and
 * target expenses), and then calls bindLegend. bindLegend reads the same argument again and hands
 * the actual expenses, split into two halves, to the nested adapter. Expense colours in the charts
 * and the legend come from colour resources found by a normalised form of each expense name. All
 * binding goes through requireView, so it can only run once the view exists.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewIncomeStatement

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import lecho.lib.hellocharts.model.Column
import lecho.lib.hellocharts.model.ColumnChartData
import lecho.lib.hellocharts.model.SubcolumnValue
import lecho.lib.hellocharts.view.ColumnChartView
import za.org.zalvatro.R
import za.org.zalvatro.data.models.ExpenseBreakup
import za.org.zalvatro.data.models.SchoolRevenueSummary

/**
 * Fragment that also acts as the click listener for its own back button.
 */
class IncomeStatementSummaryFragment : Fragment() , View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_view_income_statement_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run here and not in onCreateView, because requireView throws until onCreateView has
        // returned the view.
        databindDuplicat()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        // The month label comes from the "targetMonthYear" argument; if it is absent, null is
        // passed to the format.
        tvTitle.text = getString(R.string.your_income_summary, arguments?.getString("targetMonthYear"))

    }

    override fun onClick(p0: View?) {
        // Only btnBack is handled; clicks from any other view fall through to the empty branch.
        when(p0?.id){
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            else -> {
            }
        }
    }


    private fun databindDuplicat() {
        // With no summary, every total shows "R0" and each chart gets one column with no
        // subcolumns.
        val summary = arguments?.getParcelable<SchoolRevenueSummary>("revenue_summary")

        //1
        val actualIncome = summary?.income?.actual?.amount?.toInt()?:0
        // toInt drops any fractional part, so the totals and the white fillers below work in whole
        // rands.
        val targetIncome = summary?.income?.target?.amount?.toInt()?:0
        requireView().findViewById<TextView>(R.id.tvIncomeActual).text = "R${actualIncome}"
        requireView().findViewById<TextView>(R.id.tvIncomeTarget).text = "R${targetIncome}"
        val actualIncomeColumns = ArrayList<Column>()
        val actualIncomeSubcolumns = ArrayList<SubcolumnValue>()
        // Each part of the actual income breakup that is present becomes one stacked segment, in
        // the order fee, subsidy, other; a missing part leaves its label text as the layout set
        // it.
        if (summary?.income?.actual?.breakup?.learner_fee != null)
        {
            requireView().findViewById<TextView>(R.id.tv_income_fee).text = "Fees R${summary?.income?.actual?.breakup?.learner_fee}"
            actualIncomeSubcolumns.add(SubcolumnValue(summary?.income?.actual?.breakup?.learner_fee!!, resources.getColor(R.color.fees_color)))
        }
        if (summary?.income?.actual?.breakup?.subsidy != null)
        {
            requireView().findViewById<TextView>(R.id.tv_income_subsidy).text = "Subsidy R${summary?.income?.actual?.breakup?.subsidy}"
            actualIncomeSubcolumns.add(SubcolumnValue(summary?.income?.actual?.breakup?.subsidy!!, resources.getColor(R.color.subsidy_color)))
        }
        if (summary?.income?.actual?.breakup?.other != null)
        {
            requireView().findViewById<TextView>(R.id.tv_income_other).text = "Other R${summary?.income?.actual?.breakup?.other}"
            actualIncomeSubcolumns.add(SubcolumnValue(summary?.income?.actual?.breakup?.other!!, resources.getColor(R.color.other_color)))
        }
        // White filler so that both bars reach the larger of actual and target
        if (targetIncome > 0 && targetIncome > actualIncome)
        {
            // Example: actual 800 and target 1000 add a 200 white segment on top. The filler uses
            // the truncated totals while the segments use the breakup values, so the bar top lines
            // up only when the breakup adds up to the total.
            actualIncomeSubcolumns.add(SubcolumnValue((targetIncome - actualIncome).toFloat(), Color.parseColor("#FFFFFF")))
        }
        actualIncomeColumns.add(Column(actualIncomeSubcolumns))
        val actualIncomeChartData = ColumnChartData(actualIncomeColumns)
        // Stacking puts all subcolumns into one bar; setting both axes to null removes the axes
        // from this small chart.
        actualIncomeChartData.isStacked = true
        actualIncomeChartData.axisXBottom = null
        actualIncomeChartData.axisYLeft = null
        requireView().findViewById<ColumnChartView>(R.id.ActualIncome).columnChartData = actualIncomeChartData

        //2
        val ActualIncomeColumns = ArrayList<Column>()
        val ActualIncomeSubcolumns = ArrayList<SubcolumnValue>()
        // The target income bar stacks the same three parts in the order other, fee, subsidy.
        if (summary?.income?.target?.breakup?.other != null)
        {
            ActualIncomeSubcolumns.add(SubcolumnValue(summary?.income?.target?.breakup?.other!!, resources.getColor(R.color.other_color)))
        }
        if (summary?.income?.target?.breakup?.learner_fee != null)
        {
            ActualIncomeSubcolumns.add(SubcolumnValue(summary?.income?.target?.breakup?.learner_fee!!, resources.getColor(R.color.fees_color)))
        }
        if (summary?.income?.target?.breakup?.subsidy != null)
        {
            ActualIncomeSubcolumns.add(SubcolumnValue(summary?.income?.target?.breakup?.subsidy!!, resources.getColor(R.color.subsidy_color)))
        }
        // Mirror of the filler above: actual 1200 and target 1000 add a 200 white segment to the
        // target bar.
        if (actualIncome > 0 && actualIncome > targetIncome)
        {
            ActualIncomeSubcolumns.add(SubcolumnValue((actualIncome - targetIncome).toFloat(), Color.parseColor("#FFFFFF")))
        }
        ActualIncomeColumns.add(Column(ActualIncomeSubcolumns))
        val ActualIncomeChartData = ColumnChartData(ActualIncomeColumns)
        ActualIncomeChartData.isStacked = true
        ActualIncomeChartData.axisXBottom = null
        ActualIncomeChartData.axisYLeft = null
        // Despite the variable names, this data goes to the TargetIncome chart view.
        requireView().findViewById<ColumnChartView>(R.id.TargetIncome)
            .columnChartData = ActualIncomeChartData

        //3
        val actualExpense = summary?.expense?.actual?.amount?.toInt()?:0
        val targetExpense = summary?.expense?.target?.amount?.toInt()?:0
        requireView().findViewById<TextView>(R.id.tvExpenseActual).text = "R${actualExpense}"
        requireView().findViewById<TextView>(R.id.tvExpenseTarget).text = "R${targetExpense}"
        val TargetIncomeColumns = ArrayList<Column>()
        val TargetIncomeSubcolumns = ArrayList<SubcolumnValue>()
        // Salary is stacked first whenever it is non-null, even when it is zero; the other
        // expenses follow in list order.
        if (summary?.expense?.actual?.breakup?.staff_salary != null) {
            TargetIncomeSubcolumns.add(
                SubcolumnValue(
                    summary?.expense?.actual?.breakup?.staff_salary!!.toFloat(),
                    resources.getColor(R.color.salary)
                )
            )
        }
        // Each expense name maps to a colour resource of the same (normalised) name
        summary?.expense?.actual?.breakup?.other_expenses?.filter { (it.expense_amount ?: 0) != 0 }?.forEach {
            val expense_amount = it.expense_amount
            // Example: "Rent/Utilities, Water" becomes "rentutilities_water", and "Other" becomes
            // "other_color". A name with no matching colour resource makes getIdentifier return 0,
            // and getColor then throws Resources.NotFoundException.
            val expense_name = it.expense_name?.toLowerCase()?.replace("/","")?.replace(",","")
                ?.replace(" ","_").let { if(it == "other") "other_color" else it }
            val expenseColor = resources.getColor(resources.getIdentifier(expense_name?.toLowerCase(), "color", activity?.packageName))
            // The filter above turns a null amount into 0 and drops it, so expense_amount is
            // non-null here.
            TargetIncomeSubcolumns.add(SubcolumnValue(expense_amount!!.toFloat(),  expenseColor))
        }
        // Same white filler rule, applied to the expense totals.
        if (targetExpense > 0 && targetExpense > actualExpense)
        {
            TargetIncomeSubcolumns.add(SubcolumnValue((targetExpense - actualExpense).toFloat(), Color.parseColor("#FFFFFF")))
        }
        TargetIncomeColumns.add(Column(TargetIncomeSubcolumns))
        val TargetIncomeChartData = ColumnChartData(TargetIncomeColumns)
        TargetIncomeChartData.isStacked = true
        TargetIncomeChartData.axisXBottom = null
        TargetIncomeChartData.axisYLeft = null
        // Despite the variable names, this data goes to the ActualExpenses chart view.
        requireView().findViewById<ColumnChartView>(R.id.ActualExpenses)
            .columnChartData = TargetIncomeChartData

        //4
        val ActualExpensesColumns = ArrayList<Column>()
        val ActualExpensesSubcolumns = ArrayList<SubcolumnValue>()
        // The target expense bar stacks the other expenses first and salary last, and it adds
        // salary only when it is non-zero.
        summary?.expense?.target?.breakup?.other_expenses?.filter { (it.expense_amount ?: 0) != 0 }?.forEach {
            val expense_amount = it.expense_amount
            val expense_name = it.expense_name?.toLowerCase()?.replace("/","")?.replace(",","")
                ?.replace(" ","_").let { if(it == "other") "other_color" else it }
            val expenseColor = resources.getColor(resources.getIdentifier(expense_name?.toLowerCase(), "color", activity?.packageName))
            ActualExpensesSubcolumns.add(SubcolumnValue(expense_amount!!.toFloat(),  expenseColor))
        }
        if ((summary?.expense?.target?.breakup?.staff_salary?:0) != 0) {
            ActualExpensesSubcolumns.add(
                SubcolumnValue(
                    (summary?.expense?.target?.breakup?.staff_salary ?: 0).toFloat(),
                    resources.getColor(resources.getIdentifier("salary".toLowerCase(), "color", activity?.packageName))
                )
            )
        }
        // Raises the target expense bar to the actual total when actual spending is higher.
        if (actualExpense > 0 && actualExpense > targetExpense)
        {
            ActualExpensesSubcolumns.add(SubcolumnValue((actualExpense - targetExpense).toFloat(), Color.parseColor("#FFFFFF")))
        }
        ActualExpensesColumns.add(Column(ActualExpensesSubcolumns))
        val ActualExpensesChartData = ColumnChartData(ActualExpensesColumns)
        ActualExpensesChartData.isStacked = true
        ActualExpensesChartData.axisXBottom = null
        ActualExpensesChartData.axisYLeft = null
        requireView().findViewById<ColumnChartView>(R.id.TargetExpenses)
            .columnChartData = ActualExpensesChartData


        // The legend is bound after the charts and reads the argument on its own.
        bindLegend()
    }

    private fun bindLegend(){
        val legend_1 = ArrayList<ExpenseBreakup>()
        val legend_2 = ArrayList<ExpenseBreakup>()
        val summary = arguments?.getParcelable<SchoolRevenueSummary>("revenue_summary")
        val expenses = mutableListOf<ExpenseBreakup>()
        // The same zero-amount filter as the actual expense chart, so the legend lists the same
        // entries as that bar.
        val other_expenses = summary?.expense?.actual?.breakup?.other_expenses?.filter { (it.expense_amount ?: 0) != 0 }
        val staffSalary = summary?.expense?.actual?.breakup?.staff_salary
        // A non-null salary, zero included, becomes the first entry, named "Salary", which
        // normalises to the "salary" colour.
        staffSalary?.let { expenses.add(ExpenseBreakup("Salary", it)) }
        other_expenses?.let {
            expenses.addAll(it)
        }
        // Split the legend into two columns: even entries left, odd entries right
        for(index in 0 until expenses.size step 2){
            // Example: five entries put indices 0, 2 and 4 on the left and 1 and 3 on the right,
            // giving three rows whose last right half is empty.
            legend_1.add(expenses[index])
            if(index+1 < expenses.size){
                legend_2.add(expenses[index+1])
            }
        }
        // Takes requireActivity as the context, so it throws if the fragment is detached.
        val adapter = ExpenseSummartLegendAdapter(requireActivity(),legend_1,legend_2)
        requireView().findViewById<RecyclerView>(R.id.rvLegend).adapter = adapter
    }

    /**
     * Shows two legend entries per row, pairing dataList_1[i] with dataList_2[i] when the second
     * one exists.
     */
    class ExpenseSummartLegendAdapter(
        private val context: Context,
        private val dataList_1: List<ExpenseBreakup>,
        private val dataList_2: List<ExpenseBreakup>
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(this.context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.fragment_expenses_summary_row, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            // The row count follows the left list, which is the longer half, so five entries give
            // three rows.
            return dataList_1.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as ViewHolder
            val model_1 = dataList_1[position]
            // The right list is one shorter when the entry count is odd, so the last row can have
            // no right entry.
            val model_2 = if(position < dataList_2.size) dataList_2[position] else null

            val expense_name_1 = model_1.expense_name
            val expense_amount_1 = model_1.expense_amount

            // Same name-to-colour normalisation as the charts; an unknown name throws here as
            // well.
            val expense_name_cleaned_1 = expense_name_1?.toLowerCase()?.replace("/","")?.replace(",","")?.replace(" ","_").let { if(it == "other") "other_color" else it }
            val res = context.resources
            val color_1 = res.getColor(res.getIdentifier(expense_name_cleaned_1?.toLowerCase(), "color", context.packageName))

            holder.vwColor_1?.setBackgroundColor(color_1)
            holder.tvExpense_1?.text = "$expense_name_1 R$expense_amount_1"

            // The right half is made visible only when it has an entry. Because every position has
            // its own view type, a holder is never rebound to a different row, so a shown right
            // half never carries over to a row without one.
            if(model_2 != null){
                val expense_name_2 = model_2.expense_name
                val expense_amount_2 = model_2.expense_amount

                val expense_name_cleaned_2 = expense_name_2?.toLowerCase()?.replace("/","")?.replace(",","")?.replace(" ","_").let { if(it == "other") "other_color" else it }
                val color_2 = res.getColor(res.getIdentifier(expense_name_cleaned_2?.toLowerCase(), "color", context.packageName))

                holder.vwColor_2?.setBackgroundColor(color_2)
                holder.vwColor_2?.visibility = View.VISIBLE
                holder.tvExpense_2?.text = "$expense_name_2 R$expense_amount_2"
                holder.tvExpense_2?.visibility = View.VISIBLE
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // Returning the position gives each row its own view type, which stops holders being
            // recycled between rows.
            return position
        }

        /**
         * The fields are nullable because findViewById returns null when the row layout lacks the
         * id; the safe calls in onBindViewHolder then skip that part.
         */
        inner class ViewHolder(itemView: View ) : RecyclerView.ViewHolder(itemView) {
            val vwColor_1: View? = itemView.findViewById(R.id.vwColor_1)
            val vwColor_2: View? = itemView.findViewById(R.id.vwColor_2)
            val tvExpense_1: TextView? = itemView.findViewById(R.id.tvExpense_1)
            val tvExpense_2: TextView? = itemView.findViewById(R.id.tvExpense_2)
        }
    }
}
