/*
 * Shows a school's revenue detail, passed in as a parcelable argument, as an income statement and
 * an expense statement that the user switches between with two tab-like text views. onViewCreated
 * opens the income tab and wires the tabs and back button to onClick, which calls toggleIncome or
 * toggleExpense. Each toggle re-reads the argument, writes totals into the header text views,
 * restyles the two tabs, shows its own sections and hides the other side's, then calls its bind
 * method, which hides empty sections and attaches a new adapter to the rest. Expense sections have
 * no fixed ids: their views are found at runtime by names built from EXPENSE_TYPES, searched under
 * the inflated root view kept in a field.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewIncomeStatement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import za.org.zalvatro.R
import za.org.zalvatro.common.EXPENSE_TYPES
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.ExpenseOther
import za.org.zalvatro.data.models.ExpenseSalary
import za.org.zalvatro.data.models.IncomeFee
import za.org.zalvatro.data.models.IncomeOther
import za.org.zalvatro.data.models.SchoolRevenueDetail
import za.org.zalvatro.holders.FeeIncomeStatementViewHolder
import za.org.zalvatro.holders.OtherExpenseStatementViewHolder
import za.org.zalvatro.holders.OtherIncomeStatementViewHolder
import za.org.zalvatro.holders.SalaryExpenseStatementViewHolder

class IncomeStatementDetailFragment : Fragment(), View.OnClickListener {

    /**
     * The inflated layout, kept so the loops can search it for expense views by ids found at
     * runtime. It is null until onCreateView runs, and the safe calls on it then find nothing.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.fragment_view_income_statement_step2, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The income tab is drawn first, so the statement opens on income before any tab is
        // tapped.
        toggleIncome()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvIncomeStatement).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvExpenseStatement).setOnClickListener(this)
    }

    /**
     * Routes taps from the two tabs and the back button; any other view id, or a null view,
     * matches no branch and is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.tvIncomeStatement -> {
                toggleIncome()
            }
            za.org.zalvatro.giraffe.R.id.tvExpenseStatement -> {
                toggleExpense()
            }
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }


    /**
     * Shows the income side. The visibility set here is only a first pass: bindIncome runs last
     * and hides any income section with no rows, so calling it earlier would let these lines show
     * empty sections again.
     */
    private fun toggleIncome() {

        // The detail is read again from the arguments on every toggle. If the "revenue_detail"
        // argument is missing, data is null, every total below becomes 0 and bindIncome hides all
        // three income sections.
        val data = arguments?.getParcelable<SchoolRevenueDetail>("revenue_detail")

        // Null and zero amounts are dropped before the !! so it never meets a null. For example,
        // fee_received values 500, null, 0 and 300 give 800, shown as "R800"; a missing list also
        // gives 0.
        val totalFeeIncome = data?.income?.fees?.filter { (it.fee_received ?: 0) != 0 }?.map { it.fee_received!! }?.sum() ?: 0
        val totalSubsidyIncome = data?.income?.subsidy?.filter { (it.amount_received ?: 0) != 0 }?.map { it.amount_received!! }?.sum() ?: 0
        val totalOtherIncome = data?.income?.other?.filter { (it.amount_received ?: 0) != 0 }?.map { it.amount_received!! }?.sum() ?: 0

        requireView().findViewById<TextView>(R.id.tvTotalFeeIncome).text = "R${totalFeeIncome}"
        requireView().findViewById<TextView>(R.id.tvTotalSubsidyIncome).text = "R${totalSubsidyIncome}"
        requireView().findViewById<TextView>(R.id.tvTotalOtherIncome).text = "R${totalOtherIncome}"
        // tvTotal is shared with the expense tab, which writes the expense sum into it, so it
        // always shows the total of the tab that was drawn last.
        requireView().findViewById<TextView>(R.id.tvTotal).text = "R${totalFeeIncome + totalSubsidyIncome + totalOtherIncome}"

        // The active tab gets black text on a green_100 background, and the inactive one gets
        // green_100 text with its background removed; toggleExpense swaps the two.
        requireView().findViewById<TextView>(R.id.tvIncomeStatement).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.black_color)
        )

        requireView().findViewById<TextView>(R.id.tvIncomeStatement).setBackgroundColor(
            ContextCompat.getColor(requireActivity(), R.color.green_100)
        )

        requireView().findViewById<TextView>(R.id.tvExpenseStatement)
            .setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_100))

        requireView().findViewById<TextView>(R.id.tvExpenseStatement).background = null

        requireView().findViewById<LinearLayout>(R.id.llFee).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvFee).visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.llSubsidy).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvSubsidy).visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.llOthers).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvOthers).visibility = View.VISIBLE


        // hide all expense rows/cards
        for (i in EXPENSE_TYPES.indices) {
            // Builds the id suffix for one expense type from its name: lower-case it, drop "/" and
            // ",", then turn spaces into underscores. For example, "Rent/Lease, Water" becomes
            // "rentlease_water", giving "ll_rentlease_water" and "rv_rentlease_water".
            val expenseTypeId = EXPENSE_TYPES[i]
                .lowercase(Locale.getDefault())
                .replace("/", "")
                .replace(",", "")
                .replace(" ", "_")

            // getIdentifier returns 0 when the package has no resource of that name, and the
            // lookup then gives no view, so the safe calls below skip types that have no section
            // in the layout.
            val llExpense = root?.findViewById<LinearLayout>(
                resources.getIdentifier(
                    "ll_$expenseTypeId",
                    "id",
                    activity?.packageName.toString()
                )
            )

            val rvExpense = root?.findViewById<RecyclerView>(
                resources.getIdentifier(
                    "rv_$expenseTypeId",
                    "id",
                    activity?.packageName.toString()
                )
            )

            llExpense?.visibility = View.GONE
            rvExpense?.visibility = View.GONE

        }

        bindIncome(data)
    }

    /**
     * Shows the expense side: one total per EXPENSE_TYPES entry, their grand total in tvTotal,
     * then the tab styling, the visibility of the sections, and the rows from bindExpense.
     */
    private fun toggleExpense() {

        val data = arguments?.getParcelable<SchoolRevenueDetail>("revenue_detail")

        // Running sum over every expense type. Each per-type total is also written to that type's
        // own text view as the loop goes.
        var totalExpense = 0

        // get  sum of each item per category
        for (i in EXPENSE_TYPES.indices) {
            val expenseTypeId = EXPENSE_TYPES[i]
                .lowercase(Locale.getDefault())
                .replace("/", "")
                .replace(",", "")
                .replace(" ", "_")

            val category =
                EXPENSE_TYPES[i]


            // Salary amounts come from the separate salary list. Every other type sums only the
            // entries of the other list whose expenseTypeName equals the EXPENSE_TYPES name
            // exactly, so an entry under a name not in the list is left out of every total.
            val total =
                if(category == "Salary")
                    // A missing detail, expenses object or expense list is treated as a total of
                    // zero, as on the income side.
                    data?.expenses?.salary?.filter { (it.amount_paid ?: 0) != 0 }?.map { it.amount_paid!! }?.sum() ?: 0
                else
                    data?.expenses?.other?.filter { it.expenseTypeName == category && (it.amount_paid ?: 0) != 0  }?.map { it.amount_paid!! }?.sum() ?: 0

            // The per-type total goes into a view named from the same suffix, for example
            // "tvTotal_rentlease_water_Expense"; if no such view exists, the text is not set but
            // the amount still adds to totalExpense.
            root?.findViewById<TextView>(
                resources.getIdentifier(
                    "tvTotal_${expenseTypeId}_Expense",
                    "id",
                    activity?.packageName.toString()
                )
            )?.text = "R${total}"

            totalExpense += total

        }

        // Overwrites the income grand total that toggleIncome wrote into the same view.
        requireView().findViewById<TextView>(R.id.tvTotal).text = "R${totalExpense}"

        requireView().findViewById<TextView>(R.id.tvIncomeStatement)
            .setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_100))

        requireView().findViewById<TextView>(R.id.tvIncomeStatement).background = null

        requireView().findViewById<TextView>(R.id.tvExpenseStatement).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.black_color)
        )
        requireView().findViewById<TextView>(R.id.tvExpenseStatement).setBackgroundColor(
            ContextCompat.getColor(requireActivity(), R.color.green_100)
        )

        // The income sections are hidden here, and bindIncome is not called, so their old adapters
        // stay attached but out of sight until the income tab is chosen again.
        requireView().findViewById<LinearLayout>(R.id.llFee).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvFee).visibility = View.GONE

        requireView().findViewById<LinearLayout>(R.id.llSubsidy).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvSubsidy).visibility = View.GONE

        requireView().findViewById<LinearLayout>(R.id.llOthers).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvOthers).visibility = View.GONE

        // show all expense rows/cards
        for (i in EXPENSE_TYPES.indices) {
            val expenseTypeId = EXPENSE_TYPES[i]
                .lowercase(Locale.getDefault())
                .replace("/", "")
                .replace(",", "")
                .replace(" ", "_")

            val llExpense = root?.findViewById<LinearLayout>(
                resources.getIdentifier(
                    "ll_$expenseTypeId",
                    "id",
                    activity?.packageName.toString()
                )
            )

            val rvExpense = root?.findViewById<RecyclerView>(
                resources.getIdentifier(
                    "rv_$expenseTypeId",
                    "id",
                    activity?.packageName.toString()
                )
            )

            // Every expense section is made visible before bindExpense runs, which then hides the
            // types that have no paid entries.
            llExpense?.visibility = View.VISIBLE
            rvExpense?.visibility = View.VISIBLE
        }

        bindExpense(data)

    }


    /**
     * Fills the three income lists. Each list keeps only entries with a non-null, non-zero amount,
     * newest first by the received-on field; an empty result hides that section, otherwise a new
     * adapter is built on each call.
     */
    private fun bindIncome(data: SchoolRevenueDetail?) {

        // fee
        val fess = data?.income?.fees?.filter { (it.fee_received ?: 0) != 0 }?.sortedByDescending { it.fee_received_on } ?: emptyList()

        if(fess.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llFee).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvFee).visibility = View.GONE
        }
        else {
            requireView().findViewById<RecyclerView>(R.id.rvFee).apply {
                // Each row is inflated from the fee row layout and bound by
                // FeeIncomeStatementViewHolder.
                adapter = object : RecyclerViewAdapter<IncomeFee>(fess) {
                    override fun getLayoutId(position: Int, obj: IncomeFee) =
                        R.layout.view_income_statement_fee_row

                    override fun getViewHolder(view: View, viewType: Int) = FeeIncomeStatementViewHolder(view)

                    override fun onItemClick(position: Int, view: View, obj: IncomeFee) {

                    }
                }
            }
        }

        // subsidy
        val subsidies = data?.income?.subsidy?.filter { (it.amount_received ?: 0) != 0 }?.sortedByDescending { it.amount_received_on } ?: emptyList()

        if(subsidies.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llSubsidy).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvSubsidy).visibility = View.GONE
        }
        else {
            requireView().findViewById<RecyclerView>(R.id.rvSubsidy).apply {
                adapter = object : RecyclerViewAdapter<IncomeOther>(subsidies) {
                    override fun getLayoutId(position: Int, obj: IncomeOther) =
                        R.layout.view_income_statement_subsidy_row

                    override fun getViewHolder(view: View, viewType: Int) = OtherIncomeStatementViewHolder(view)

                    override fun onItemClick(position: Int, view: View, obj: IncomeOther) {

                    }
                }
            }
        }

        // other
        val others = data?.income?.other?.filter { (it.amount_received ?: 0) != 0 }?.sortedByDescending { it.amount_received_on } ?: emptyList()

        if(others.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llOthers).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvOthers).visibility = View.GONE
        }
        else {
            requireView().findViewById<RecyclerView>(R.id.rvOthers).apply {
                // Other income reuses the subsidy row layout and OtherIncomeStatementViewHolder,
                // so both lists are shown in the same row format.
                adapter = object : RecyclerViewAdapter<IncomeOther>(others) {
                    override fun getLayoutId(position: Int, obj: IncomeOther) =
                        R.layout.view_income_statement_subsidy_row

                    override fun getViewHolder(view: View, viewType: Int) = OtherIncomeStatementViewHolder(view)

                    override fun onItemClick(position: Int, view: View, obj: IncomeOther) {

                    }
                }
            }
        }

    }

    /**
     * Fills the expense lists: salaries from their own list through the fixed ll_salary and
     * rv_salary views, then one list per remaining EXPENSE_TYPES entry found by name at runtime.
     * Entries with a null or zero amount_paid are dropped, and the rest are sorted by
     * amount_paid_on, newest first.
     */
    private fun bindExpense(data: SchoolRevenueDetail?) {

        // salary
        val salaries = data?.expenses?.salary?.filter { (it.amount_paid ?: 0) != 0 }?.sortedByDescending { it.amount_paid_on } ?: emptyList()

        if(salaries.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_salary).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_salary).visibility = View.GONE
        }
        else {
            requireView().findViewById<RecyclerView>(R.id.rv_salary).apply {
                adapter = object : RecyclerViewAdapter<ExpenseSalary>(salaries) {
                    override fun getLayoutId(position: Int, obj: ExpenseSalary) =
                        R.layout.view_income_statement_salary_row

                    override fun getViewHolder(view: View, viewType: Int) = SalaryExpenseStatementViewHolder(view)

                    override fun onItemClick(position: Int, view: View, obj: ExpenseSalary) {

                    }
                }
            }
        }




        // remaining expense types (index 0 is salary)
        for (i in 1 until EXPENSE_TYPES.size) {
            // The same suffix rule as in the toggles; it must produce the same names, or the
            // sections hidden or filled here would not be the ones toggleExpense made visible.
            val expenseTypeId = EXPENSE_TYPES[i]
                .lowercase(Locale.getDefault())
                .replace("/", "")
                .replace(",", "")
                .replace(" ", "_")

            val llExpense =    root?.findViewById<LinearLayout>(
                resources.getIdentifier(
                    "ll_$expenseTypeId",
                    "id",
                    activity?.packageName.toString()
                )
            )

            val rvExpense =    root?.findViewById<RecyclerView>(
                resources.getIdentifier(
                    "rv_$expenseTypeId",
                    "id",
                    activity?.packageName.toString()
                )
            )

            // Picks the other-expense entries for this type by exact name match, with the same
            // non-zero filter used for its total, so the rows shown add up to the total in that
            // section's header.
            val item = data?.expenses?.other?.filter { it.expenseTypeName == EXPENSE_TYPES[i] && (it.amount_paid ?: 0) != 0 }?.sortedByDescending { it.amount_paid_on } ?: emptyList()

            // A type with no paid entries has its header and list hidden; when its views were not
            // found, the safe calls leave nothing to hide.
            if(item.isNullOrEmpty()) {
                llExpense?.visibility = View.GONE
                rvExpense?.visibility = View.GONE
            }
            else {
                // When the list view was not found, no adapter is attached and the type's rows are
                // not shown, though its amount still counts in the grand total.
                rvExpense?.apply {
                    adapter = object : RecyclerViewAdapter<ExpenseOther>(item) {
                        override fun getLayoutId(position: Int, obj: ExpenseOther) =
                            R.layout.view_income_statement_other_row

                        override fun getViewHolder(view: View, viewType: Int) = OtherExpenseStatementViewHolder(view)

                        override fun onItemClick(position: Int, view: View, obj: ExpenseOther) {

                        }
                    }
                }
            }

        }
    }

}
