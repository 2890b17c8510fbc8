/*
 * Shows one month's income or expense statement for a school, built from the fragment arguments
 * "revenue_detail", "targetYear" and "targetMonth". Two tabs switch the view. toggleIncome and
 * toggleExpense each compute per-category totals into text views, restyle the tab headers and
 * reset which sections are visible, then hand off to bindIncome or bindExpense. Those fill the
 * RecyclerViews and hide any section with no rows. Every list is filtered the same way: drop null
 * or zero amounts, then keep rows whose date string has the target month and year according to
 * formatMonthFromStringDate and formatYearFromStringDate. Expense sections are found at runtime by
 * building view id names from EXPENSE_TYPES.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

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
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Acts as its own click listener for the back button and both tab headers; the income tab is the
 * one shown first.
 */
class YTDMonthlyPerformanceFragment : Fragment(), View.OnClickListener {

    /**
     * The inflated view kept from onCreateView. The expense loops look up their runtime ids
     * through it, while other lookups go through the Fragment's view, which is this same object
     * once onCreateView has returned it.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.ytd_monthly_performance_fragment, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the listeners are attached, so the income totals, tab colours and lists are
        // in place when the view first appears.
        toggleIncome()

        this.view?.findViewById<Button>(R.id.btnBack)?.setOnClickListener(this)
        this.view?.findViewById<TextView>(R.id.tvIncomeStatement)?.setOnClickListener(this)
        this.view?.findViewById<TextView>(R.id.tvExpenseStatement)?.setOnClickListener(this)
    }

    /**
     * Dispatches by view id; a null view gives a null id and matches no branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.tvIncomeStatement -> {
                toggleIncome()
            }
            za.org.zalvatro.giraffe.R.id.tvExpenseStatement -> {
                toggleExpense()
            }
        }
    }

    /**
     * Computes the income totals for the target month, marks the income tab active, shows the
     * three income sections and hides every expense section. bindIncome then fills the lists and
     * hides any income section left empty. Visibility must be reset here before binding, because a
     * section hidden on an earlier pass would otherwise stay hidden.
     */
    private fun toggleIncome() {
        val data = arguments?.getParcelable<SchoolRevenueDetail>("revenue_detail")
        // getInt yields 0 when a key is absent, and both values are null when there are no
        // arguments. A null never equals the Int returned by the date helpers, so no row passes
        // the filters and every total shows R0.
        val year = arguments?.getInt("targetYear")
        val targetMonth = arguments?.getInt("targetMonth")

        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // Month and day are not zero-padded, so month 3 and day 9 give a string ending in -3-9;
        // the parsed result is not kept.
        val merged = "$year-$targetMonth-$day"
        // throws if the target date cannot be parsed
        sdf.parse(merged)

        //totals
        //fee income
        val feeTotal = data?.income?.fees
            ?.filter {
                (it.fee_received ?: 0) != 0
                        && formatMonthFromStringDate(it.fee_received_on) == targetMonth
                        && formatYearFromStringDate(it.fee_received_on) == year
            }
            ?.sumBy {
                // The !! holds because the filter has already dropped rows whose fee_received is
                // null or 0. Example: fees of 500 in month 3 and 300 in month 4, with targetMonth
                // 3 and a matching year, sum to 500.
                it.fee_received!!
            }

        //subs
        val subsTotal = data?.income?.subsidy
            ?.filter {
                (it.amount_received ?: 0) != 0
                        && formatMonthFromStringDate(it.amount_received_on) == targetMonth
                        && formatYearFromStringDate(it.amount_received_on) == year
            }
            ?.sumBy {
                it.amount_received!!
            }

        //other
        val otherTotal = data?.income?.other
            ?.filter {
                (it.amount_received ?: 0) != 0
                        && formatMonthFromStringDate(it.amount_received_on) == targetMonth
                        && formatYearFromStringDate(it.amount_received_on) == year
            }
            ?.sumBy {
                it.amount_received!!
            }

        this.view?.findViewById<TextView>(R.id.tvTotalFeeIncome)?.text = "R${(feeTotal ?: 0)}"
        this.view?.findViewById<TextView>(R.id.tvTotalSubsidyIncome)?.text = "R${subsTotal ?: 0}"
        this.view?.findViewById<TextView>(R.id.tvTotalOtherIncome)?.text = "R${otherTotal ?: 0}"
        // The grand total treats each missing list as 0, so fee 500, subsidy 0 and other 200 read
        // R700. toggleExpense overwrites this same tvTotal with the expense sum.
        this.view?.findViewById<TextView>(R.id.tvTotal)?.text = "R${(feeTotal ?: 0) + (subsTotal ?: 0) + (otherTotal ?: 0)}"

        //rvs
        this.view?.findViewById<TextView>(R.id.tvIncomeStatement)?.setTextColor(ContextCompat.getColor(activity!!, R.color.black_color))
        // activity!! throws if the fragment is no longer attached to an activity.
        this.view?.findViewById<TextView>(R.id.tvIncomeStatement)?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.green_100))
        this.view?.findViewById<TextView>(R.id.tvExpenseStatement)?.setTextColor(ContextCompat.getColor(activity!!, R.color.green_100))
        this.view?.findViewById<TextView>(R.id.tvExpenseStatement)?.setBackground(null)

        this.view?.findViewById<LinearLayout>(R.id.llFee)?.visibility = View.VISIBLE
        this.view?.findViewById<RecyclerView>(R.id.rvFee)?.visibility = View.VISIBLE
        this.view?.findViewById<LinearLayout>(R.id.llSubsidy)?.visibility = View.VISIBLE
        this.view?.findViewById<RecyclerView>(R.id.rvSubsidy)?.visibility = View.VISIBLE
        this.view?.findViewById<LinearLayout>(R.id.llOthers)?.visibility = View.VISIBLE
        this.view?.findViewById<RecyclerView>(R.id.rvOthers)?.visibility = View.VISIBLE

        // Builds view id names from each expense type: lowercase it, strip slashes and commas, and
        // turn spaces into underscores. A hypothetical "A/B, C" becomes "ab_c", which gives the
        // ids ll_ab_c and rv_ab_c.
        for (i in 0 until EXPENSE_TYPES.size) {
            var s2 = EXPENSE_TYPES[i].toLowerCase()
            s2 = s2.replace("/", "")
            s2 = s2.replace(",", "")
            s2 = s2.replace(" ", "_")

            // getIdentifier returns 0 when no id of that name exists, so no view is found and the
            // visibility change below does nothing for that type.
            val llResourceId = resources.getIdentifier(
                "ll_$s2", "id", activity?.packageName.toString()
            )

            val rvResourceId = resources.getIdentifier(
                "rv_$s2", "id", activity?.packageName.toString()
            )

            root?.findViewById<LinearLayout>(llResourceId)?.visibility = View.GONE
            root?.findViewById<RecyclerView>(rvResourceId)?.visibility = View.GONE
        }

        bindIncome(data)
    }

    /**
     * Mirror of toggleIncome for the expense tab. It sums each expense type into its own
     * tvTotal_<name>_Expense view, writes the sum across all types to tvTotal and marks the
     * expense tab active. It then hides the income sections and shows every expense section,
     * before bindExpense hides the empty ones.
     */
    private fun toggleExpense() {
        val data = arguments?.getParcelable<SchoolRevenueDetail>("revenue_detail")
        val year = arguments?.getInt("targetYear")
        val targetMonth = arguments?.getInt("targetMonth")

        //totals
        var allTotal = 0
        for (i in 0 until EXPENSE_TYPES.size) {

            var s2 = EXPENSE_TYPES[i].toLowerCase()
            s2 = s2.replace("/", "")
            s2 = s2.replace(",", "")
            s2 = s2.replace(" ", "_")

            // A missing revenue_detail, expenses section or relevant list counts as 0.
            val total = if (EXPENSE_TYPES[i] == "Salary") {
                // Salary amounts come from their own list and are not filtered by type name. Every
                // other type is matched by exact, case-sensitive equality between expenseTypeName
                // and the EXPENSE_TYPES entry, so a row whose name differs in case or spacing is
                // counted under no type.
                data?.expenses?.salary
                    ?.filter {
                        (it.amount_paid ?: 0) != 0
                                && formatMonthFromStringDate(it.amount_paid_on) == targetMonth
                                && formatYearFromStringDate(it.amount_paid_on) == year
                    }
                    ?.sumBy {
                        it.amount_paid!!
                    } ?: 0
            } else {
                data?.expenses?.other
                    ?.filter {
                        it.expenseTypeName == EXPENSE_TYPES[i]
                                && (it.amount_paid ?: 0) != 0
                                && formatMonthFromStringDate(it.amount_paid_on) == targetMonth
                                && formatYearFromStringDate(it.amount_paid_on) == year
                    }
                    ?.sumBy {
                        it.amount_paid!!
                    } ?: 0
            }
            // With s2 equal to "ab_c" the name is tvTotal_ab_c_Expense. A type with no such view
            // still adds to allTotal.
            val tvResourceId = resources.getIdentifier(
                "tvTotal_${s2}_Expense", "id", activity?.packageName.toString()
            )

            root?.findViewById<TextView>(tvResourceId)?.text = "R$total"

            // Example: salary 1000 plus one other type at 250 gives allTotal 1250, shown as R1250.
            allTotal += total
        }

        this.view?.findViewById<TextView>(R.id.tvTotal)?.text = "R$allTotal"

        this.view?.findViewById<TextView>(R.id.tvIncomeStatement)?.setTextColor(ContextCompat.getColor(activity!!, R.color.green_100))
        this.view?.findViewById<TextView>(R.id.tvIncomeStatement)?.setBackground(null)
        this.view?.findViewById<TextView>(R.id.tvExpenseStatement)?.setTextColor(ContextCompat.getColor(activity!!, R.color.black_color))
        this.view?.findViewById<TextView>(R.id.tvExpenseStatement)?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.green_100))

        this.view?.findViewById<LinearLayout>(R.id.llFee)?.visibility = View.GONE
        this.view?.findViewById<RecyclerView>(R.id.rvFee)?.visibility = View.GONE
        this.view?.findViewById<LinearLayout>(R.id.llSubsidy)?.visibility = View.GONE
        this.view?.findViewById<RecyclerView>(R.id.rvSubsidy)?.visibility = View.GONE
        this.view?.findViewById<LinearLayout>(R.id.llOthers)?.visibility = View.GONE
        this.view?.findViewById<RecyclerView>(R.id.rvOthers)?.visibility = View.GONE

        for (i in 0 until EXPENSE_TYPES.size) {
            var s2 = EXPENSE_TYPES[i].toLowerCase()
            s2 = s2.replace("/", "")
            s2 = s2.replace(",", "")
            s2 = s2.replace(" ", "_")

            val llResourceId = resources.getIdentifier(
                "ll_$s2", "id", activity?.packageName.toString()
            )

            val rvResourceId = resources.getIdentifier(
                "rv_$s2", "id", activity?.packageName.toString()
            )


            root?.findViewById<LinearLayout>(llResourceId)?.visibility = View.VISIBLE
            root?.findViewById<RecyclerView>(rvResourceId)?.visibility = View.VISIBLE
        }

        bindExpense(data)
    }

    /**
     * Fills the fee, subsidy and other-income lists using the same filters as toggleIncome, so
     * each list matches its total. An empty list hides its header layout and RecyclerView; a
     * non-empty one gets a new adapter. Visibility is never set back to visible here, so the
     * sections rely on toggleIncome having shown them first.
     */
    private fun bindIncome(data: SchoolRevenueDetail?) {
        val year = arguments?.getInt("targetYear")
        val targetMonth = arguments?.getInt("targetMonth")

        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val merged = "$year-$targetMonth-$day"
        // throws if the target date cannot be parsed
        sdf.parse(merged)

        //fees
        val fees = data?.income?.fees
            ?.filter {
                (it.fee_received ?: 0) != 0
                        && formatMonthFromStringDate(it.fee_received_on) == targetMonth
                        && formatYearFromStringDate(it.fee_received_on) == year
            } ?: emptyList()

        if(fees.isEmpty()) {
            this.view?.findViewById<LinearLayout>(R.id.llFee)?.visibility = View.GONE
            this.view?.findViewById<RecyclerView>(R.id.rvFee)?.visibility = View.GONE
        } else {
            // A new adapter replaces any earlier one each time the income tab is selected.
            this.view?.findViewById<RecyclerView>(R.id.rvFee)?.adapter = object : RecyclerViewAdapter<IncomeFee>(fees) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return FeeIncomeStatementViewHolder(view)
                }

                override fun getLayoutId(position: Int, obj: IncomeFee): Int {
                    return R.layout.view_income_statement_fee_row
                }

                override fun onItemClick(position: Int, view: View, obj: IncomeFee) {

                }
            }
        }
        //subsidy
        val subsidy = data?.income?.subsidy
            ?.filter {
                (it.amount_received ?: 0) != 0
                        && formatMonthFromStringDate(it.amount_received_on) == targetMonth
                        && formatYearFromStringDate(it.amount_received_on) == year
            } ?: emptyList()

        if(subsidy.isEmpty()) {
            this.view?.findViewById<LinearLayout>(R.id.llSubsidy)?.visibility = View.GONE
            this.view?.findViewById<RecyclerView>(R.id.rvSubsidy)?.visibility = View.GONE
        } else {
            // Subsidy and other income share the IncomeOther type, the same view holder and the
            // subsidy row layout.
            this.view?.findViewById<RecyclerView>(R.id.rvSubsidy)?.adapter = object : RecyclerViewAdapter<IncomeOther>(subsidy) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return OtherIncomeStatementViewHolder(view)
                }

                override fun getLayoutId(position: Int, obj: IncomeOther): Int {
                    return R.layout.view_income_statement_subsidy_row
                }

                override fun onItemClick(position: Int, view: View, obj: IncomeOther) {

                }
            }
        }
        //others
        val others = data?.income?.other
            ?.filter {
                (it.amount_received ?: 0) != 0
                        && formatMonthFromStringDate(it.amount_received_on) == targetMonth
                        && formatYearFromStringDate(it.amount_received_on) == year
            } ?: emptyList()

        if(others.isEmpty()) {
            this.view?.findViewById<LinearLayout>(R.id.llOthers)?.visibility = View.GONE
            this.view?.findViewById<RecyclerView>(R.id.rvOthers)?.visibility = View.GONE
        } else {
            this.view?.findViewById<RecyclerView>(R.id.rvOthers)?.adapter = object : RecyclerViewAdapter<IncomeOther>(others) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return OtherIncomeStatementViewHolder(view)
                }

                override fun getLayoutId(position: Int, obj: IncomeOther): Int {
                    return R.layout.view_income_statement_subsidy_row
                }

                override fun onItemClick(position: Int, view: View, obj: IncomeOther) {

                }
            }
        }
    }

    /**
     * Binds the salary rows and each remaining expense type to its list, hiding any section with
     * no rows for the month. Like bindIncome it only hides sections, so toggleExpense must show
     * them first.
     */
    private fun bindExpense(data: SchoolRevenueDetail?) {
        val year = arguments?.getInt("targetYear")
        val targetMonth = arguments?.getInt("targetMonth")

        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val merged = "$year-$targetMonth-$day"
        // throws if the target date cannot be parsed
        sdf.parse(merged)

        val salary = data?.expenses?.salary
            ?.filter {
                (it.amount_paid ?: 0) != 0
                        && formatMonthFromStringDate(it.amount_paid_on) == targetMonth
                        && formatYearFromStringDate(it.amount_paid_on) == year
            }
            ?: emptyList()
        // Salary uses the fixed ids ll_salary and rv_salary rather than names built from
        // EXPENSE_TYPES.
        if(salary.isEmpty()) {
            this.view?.findViewById<LinearLayout>(R.id.ll_salary)?.visibility = View.GONE
            this.view?.findViewById<RecyclerView>(R.id.rv_salary)?.visibility = View.GONE
        } else {
            this.view?.findViewById<RecyclerView>(R.id.rv_salary)?.adapter =
                object : RecyclerViewAdapter<ExpenseSalary>(
                    salary
                ) {
                    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                        return SalaryExpenseStatementViewHolder(view)
                    }

                    override fun getLayoutId(position: Int, obj: ExpenseSalary): Int {
                        return R.layout.view_income_statement_salary_row
                    }

                    override fun onItemClick(position: Int, view: View, obj: ExpenseSalary) {

                    }
                }
        }

        // Starts at index 1, so the first EXPENSE_TYPES entry gets no pass in this loop; salary
        // rows are bound above instead.
        for (i in 1 until EXPENSE_TYPES.size) {

            var s2 = EXPENSE_TYPES[i].toLowerCase()
            s2 = s2.replace("/", "")
            s2 = s2.replace(",", "")
            s2 = s2.replace(" ", "_")

            val llResourceId = resources.getIdentifier(
                "ll_$s2", "id", activity?.packageName.toString()
            )

            val rvResourceId = resources.getIdentifier(
                "rv_$s2", "id", activity?.packageName.toString()
            )

            // Either view is null when its id is 0 or absent from this layout, and the ?. calls
            // below then do nothing.
            val llLayout = root?.findViewById<LinearLayout>(llResourceId)
            val rvLayout = root?.findViewById<RecyclerView>(rvResourceId)

            // Uses the same type-name and date filter as the expense totals in toggleExpense, so
            // each list agrees with its tvTotal_..._Expense figure.
            val rows = data?.expenses?.other
                ?.filter {
                    it.expenseTypeName == EXPENSE_TYPES[i]
                            && (it.amount_paid ?: 0) != 0
                            && formatMonthFromStringDate(it.amount_paid_on) == targetMonth
                            && formatYearFromStringDate(it.amount_paid_on) == year
                } ?: emptyList()

            if (rows.isEmpty()) {
                llLayout?.visibility = View.GONE
                rvLayout?.visibility = View.GONE
            } else {
                rvLayout?.adapter = object : RecyclerViewAdapter<ExpenseOther>(
                    rows
                ) {
                    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                        return OtherExpenseStatementViewHolder(view)
                    }

                    override fun getLayoutId(position: Int, obj: ExpenseOther): Int {
                        return R.layout.view_income_statement_other_row
                    }

                    override fun onItemClick(position: Int, view: View, obj: ExpenseOther) {

                    }
                }
            }
        }
    }

    /**
     * Returns 1 to 12 for a yyyy-MM-dd string, or 0 for an empty one, which matches no real month.
     * A string that fails to parse makes sdf.parse throw ParseException, which is not caught here.
     */
    fun formatMonthFromStringDate(strDate: String): Int {
        if (strDate.isEmpty()) {
            return 0
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val date = sdf.parse(strDate)

        // Date.month counts from 0, hence the +1: a month part of 03 yields 2 + 1 = 3.
        return date!!.month + 1
    }

    /**
     * Reads the year as the integer before the first '-' after trimming, without a full date
     * parse; an empty string returns 0. A leading part that is not a number makes toInt throw
     * NumberFormatException.
     */
    fun formatYearFromStringDate(strDate: String): Int {
        if (strDate.isEmpty()) {
            return 0
        }

        return strDate
            .trim()
            .split('-')
            .first()
            .toInt()
    }

}
