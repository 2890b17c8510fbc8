/*
 * Shows the budget targets for one month as two pie charts, income and expense totals, a profit or
 * loss line and a list of expense totals by type. The month and year come from the fragment
 * arguments. Each method filters DataManager.targetsInstance to records for that month with an
 * amount above zero. onViewCreated draws both charts, then fills the totals and the list, and then
 * wires the two buttons and the title. The Done button passes the same arguments on to
 * ViewTargetsAnnualFragment through HomeScreen.homeScreen.
 */
package za.org.zalvatro.fragments.MyBusiness.ManageTargets

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.TargetIncomeCategory
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.holders.InputTargetsStep2

class ViewTargetSummaryFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_input_targets_step3, container, false)
    }

    /**
     * All three drawing steps call requireView(), so they can only run here, after onCreateView
     * has returned the inflated layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        drawTargetIncome()
        drawTargetExpenses()
        databind()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDone).setOnClickListener(this)

        // The title combines the school name with the preformatted "targetMonthYear" argument,
        // which is null when no arguments were supplied.
        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(
            R.string.view_target_summary_title,
            DataManager.schoolInstance.name,
            arguments?.getString("targetMonthYear")
        )
    }

    /**
     * Back hands control to the activity's back handling. Done opens the annual view for the same
     * target period.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
                za.org.zalvatro.giraffe.R.id.btnDone -> {
                    val vpi = ViewTargetsAnnualFragment()
                    // Reusing this fragment's arguments gives the annual fragment the same
                    // targetMonth, targetYear and targetMonthYear keys.
                    vpi.arguments = arguments
                    HomeScreen.homeScreen?.loadPage(vpi)
                }
                else -> {}
            }
        }
    }

    private fun databind() {
        // The !! only throws when the fragment has no arguments at all. Bundle.getInt returns 0
        // for a missing key, which matches no month, so every total would be R0.
        val targetMonth = arguments?.getInt("targetMonth")!!
        val targetYear = arguments?.getInt("targetYear")!!

        // Unlike drawTargetIncome, this total counts every income type. Incomes outside fee,
        // subsidy and other therefore raise tvTotalIncome without appearing in the income chart.
        val totalIncome = DataManager.targetsInstance.incomes
            .filter { it.year == targetYear && it.month == targetMonth }
            .filter { (it.amount ?: 0) > 0 }
            .sumOf { it.amount ?: 0 }

        val totalExpense = DataManager.targetsInstance.expenses
            .filter { it.year == targetYear && it.month == targetMonth }
            .filter { (it.amount ?: 0) > 0 }
            .sumOf { it.amount ?: 0 }

        requireView().findViewById<TextView>(R.id.tvTotalIncome).text = "R${totalIncome}"
        requireView().findViewById<TextView>(R.id.tvTotalExpense).text = "R${totalExpense}"

        // With income 5000 and expenses 3000 and 1500, the difference is 500, so the text reads
        // "Profit = R500" in green and the loss line is hidden.
        val difference = totalIncome - totalExpense
        // A difference of exactly zero hides both the profit and the loss lines.
        if(difference > 0) {
            requireView().findViewById<TextView>(R.id.tvProfit).text = "Profit = R$difference"
            requireView().findViewById<TextView>(R.id.tvLoss).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvProfit)
                .setTextColor(Color.parseColor(getString(R.color.green_100)))
        } else if(difference == 0) {
            requireView().findViewById<TextView>(R.id.tvProfit).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvLoss).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvProfit).visibility = View.GONE
            // The amount is subtracted in reverse so it shows as a positive number. Income 2000
            // against expenses 2600 gives "Loss = R600" in red.
            requireView().findViewById<TextView>(R.id.tvLoss).text = "Loss = R${totalExpense - totalIncome}"
            requireView().findViewById<TextView>(R.id.tvLoss)
                .setTextColor(Color.parseColor(getString(R.color.red_color)))
        }



        // groupBy keeps one entry per expense type, and every record of a type is summed, as in
        // the pie chart. Using amount!! cannot throw here because the filter above
        // already drops null amounts.
        val groupedRows =
            DataManager.targetsInstance.expenses
                .filter { it.year == targetYear && it.month == targetMonth }
                .filter { (it.amount ?: 0) > 0 }
                .groupBy { it.expenseType.toSafeString() }
                .mapValues { (_, v) -> v.sumOf { it.amount!! } }
                .toList()

        // Each row is a pair of expense type text and its summed amount, bound by the
        // InputTargetsStep2 holder. Tapping a row does nothing.
        val adp = object : RecyclerViewAdapter<Pair<String, Int>>(groupedRows) {
            override fun getViewHolder(view: View, cType: Int): RecyclerView.ViewHolder
                = InputTargetsStep2(view)

            override fun getLayoutId(position: Int, obj: Pair<String, Int>): Int
                = R.layout.input_targets_step3_row

            override fun onItemClick(position: Int, view: View, obj: Pair<String, Int>) { }
        }

        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adp
    }

    private fun drawTargetIncome() {
        val targetMonth = arguments?.getInt("targetMonth")!!
        val targetYear = arguments?.getInt("targetYear")!!

        // Each of the three totals uses its own pass over the incomes, with the same month, year
        // and positive-amount filters as databind.
        val totalFee = DataManager.targetsInstance.incomes
            .filter { it.incomeType == TargetIncomeCategory.FEE.apply() && it.year == targetYear && it.month == targetMonth }
            .filter { (it.amount ?: 0) > 0 }
            .sumOf { it.amount ?: 0 }

        val totalSubsidy = DataManager.targetsInstance.incomes
            .filter { it.incomeType == TargetIncomeCategory.SUBSIDY.apply() && it.year == targetYear && it.month == targetMonth }
            .filter { (it.amount ?: 0) > 0 }
            .sumOf { it.amount ?: 0 }

        val totalOther = DataManager.targetsInstance.incomes
            .filter { it.incomeType == TargetIncomeCategory.OTHER.apply() && it.year == targetYear && it.month == targetMonth }
            .filter { (it.amount ?: 0) > 0 }
            .sumOf { it.amount ?: 0 }

        requireView().findViewById<TextView>(R.id.tvTotalFees).text = "R${totalFee}"
        requireView().findViewById<TextView>(R.id.tvTotalSubsidy).text = "R${totalSubsidy}"
        requireView().findViewById<TextView>(R.id.tvTotalOther).text = "R${totalOther}"

        // Slices are added in a fixed order, fee then subsidy then other, each with its own shade
        // of green. Labels are off, so the totals appear only in the TextViews above.
        val obj = ArrayList<SliceValue>()
        obj.add(SliceValue(totalFee.toFloat(), resources.getColor(R.color.green_dark)))
        obj.add(SliceValue(totalSubsidy.toFloat(), resources.getColor(R.color.green_light)))
        obj.add(SliceValue(totalOther.toFloat(), resources.getColor(R.color.green_light_light)))

        val d = PieChartData(obj)
        d.setHasCenterCircle(true)
        d.setHasLabels(false)
        d.centerText1 = "Target Income"
        d.centerText1Color = resources.getColor(R.color.black_color)
        d.centerText1FontSize = 9
        // The center text typeface is only set above API level 19. On older levels the chart keeps
        // its default font.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            d.centerText1Typeface = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
        }
        requireView().findViewById<PieChartView>(R.id.TargetIncome).pieChartData = d
    }

    private fun drawTargetExpenses() {
        val targetMonth = arguments?.getInt("targetMonth")!!
        val targetYear = arguments?.getInt("targetYear")!!

        // These groups are keyed by the raw, nullable expenseType. databind's list instead keys on
        // toSafeString().
        val expensesPerCategory = DataManager.targetsInstance.expenses
            .filter { it.year == targetYear && it.month == targetMonth }
            .filter { (it.amount ?: 0) > 0 }.groupBy { it.expenseType }

        val obj = ArrayList<SliceValue>()
        for ((k, v) in expensesPerCategory) {
            // Each expense type has a colour resource named after it
            val colorScheme = k?.lowercase(Locale.getDefault())?.replace("/", "")?.replace(",", "")?.replace(" ", "_")
            // An expense type such as "Food/Drinks, Other" becomes "fooddrinks_other" once
            // lowercased, stripped of slashes and commas, and given underscores for spaces.
            // getIdentifier then looks up that color name in the activity's package.
            obj.add(SliceValue(
                v.sumOf { it.amount!! }.toFloat(),
                resources.getColor(resources.getIdentifier(colorScheme?.lowercase(Locale.getDefault()), "color", activity?.packageName))
            ))
        }

        val d = PieChartData(obj)
        d.setHasCenterCircle(true)
        d.setHasLabels(false)
        d.centerText1 = "Target Expense"
        d.centerText1Color = resources.getColor(R.color.black_color)
        d.centerText1FontSize = 9
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            d.centerText1Typeface = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
        }
        requireView().findViewById<PieChartView>(R.id.TargetExpense).pieChartData = d
    }
}
