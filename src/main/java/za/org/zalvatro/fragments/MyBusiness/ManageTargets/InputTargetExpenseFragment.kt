/*
 * Collects a month's expense budget: one editable row per expense category plus a separate monthly
 * EMI field, and saves it as that month's targets. When the view is created, the rows are built
 * from the expenses already held in DataManager.targetsInstance, and stored targets are loaded in
 * the background only if none are held yet. Typed amounts are written straight into the shared
 * dataset rows by each row's text watcher. Next rebuilds the held expense list from those rows and
 * the EMI field, saves it with the held incomes and then opens the summary page with the same
 * arguments.
 */
package za.org.zalvatro.fragments.MyBusiness.ManageTargets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.EXPENSE_TYPES
import za.org.zalvatro.common.TargetExpenseCategory
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.TargetExpense
import za.org.zalvatro.data.models.TargetExpenseType
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.activity.HomeScreen

class InputTargetExpenseFragment : Fragment(), View.OnClickListener {

    /**
     * Row models shown by the list and edited in place by the adapter's holders; it lives on the
     * fragment instance, so a recreated view reuses the typed values instead of rebuilding them.
     */
    val dataset: MutableList<TargetExpenseType> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_input_targetsstep2, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fetchExpenseTypes()

        // Shows the franchisee loan value with an "R" prefix, for example 50000 becomes "R50000".
        requireView().findViewById<TextView>(R.id.tvContractedAmt).text = "R" + DataManager.schoolInstance.franchiseeDetails?.value_of_loan?.toString().toSafeString()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)

        // The month label comes from the "targetMonthYear" argument; month and year as numbers
        // come from separate "targetMonth" and "targetYear" arguments.
        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.please_provide_the_expense_budget_for_month,arguments?.getString("targetMonthYear"))

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.btnNext -> {

                val schoolId = DataManager.schoolInstance.id!!
                val targetMonth = arguments?.getInt("targetMonth")!!
                val targetYear = arguments?.getInt("targetYear")!!

                // Clearing first makes the held expenses exactly the current screen values, so
                // rows edited down to zero are still sent as zero rather than kept at an old
                // amount.
                DataManager.targetsInstance.expenses.clear()

                dataset.forEach {
                    DataManager.targetsInstance.expenses.add(TargetExpense(
                    targetMonth,targetYear,it.totalExpenses,it.label,schoolId
                ))
                }

                // The EMI entry is added only when its field has text; an empty field sends no EMI
                // expense at all.
                if (requireView().findViewById<EditText>(R.id.txtMonthlyEmi).length() > 0) {
                    DataManager.targetsInstance.expenses.add(TargetExpense(
                        targetMonth,targetYear,requireView().findViewById<EditText>(R.id.txtMonthlyEmi).text.toString().toInt(),TargetExpenseCategory.EMI.apply(),schoolId
                    ))
                }

                saveTargetExpense()

            }
        }
    }

    private fun databind() {

        // The adapter gets the same list object as the fragment, so edits in rows and updates made
        // by fetchTargets both act on these rows.
        val adapter = TargetIncomeExpenseTypeAdapter(requireContext(), dataset)

        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvList).isNestedScrollingEnabled = false

        // Targets are fetched only when no expenses are held yet. The callback takes only the
        // fetched expenses and shows them in the rows.
        if (DataManager.targetsInstance.expenses.isEmpty()) {
            fetchTargets()
        }

    }

    /**
     * Builds rows only on the first call, seeding each from a held expense with the same type
     * label or 0 when none matches, then always binds the list.
     */
    private fun fetchExpenseTypes() {

        if (dataset.isEmpty()) {

            EXPENSE_TYPES.forEach {
                // Compares by reference with !==, so only the entry that is the same object as the
                // EMI label is left out of the rows.
                if (it !== TargetExpenseCategory.EMI.apply()) {
                    dataset.add(
                        TargetExpenseType(
                            totalExpenses = DataManager.targetsInstance.expenses.firstOrNull { type -> type.expenseType == it }?.amount
                                ?: 0, label = it
                        )
                    )
                }
            }

            // The EMI amount is kept out of the list rows and shown in its own field.
            requireView().findViewById<EditText>(R.id.txtMonthlyEmi).setText(DataManager.targetsInstance.expenses.firstOrNull { it.expenseType == TargetExpenseCategory.EMI.apply() }?.amount.toSafeString())

        }

        databind()

    }

    /**
     * Binds each expense row to its label and amount and keeps the amount in its row model as the
     * user types.
     */
    class TargetIncomeExpenseTypeAdapter(
        private val context: Context,
        private val dataList: List<TargetExpenseType>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater

        /*
         Initialize the layout inflater of the Adapter
        */
        init {
            layoutInflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): ViewHolder {
            return ViewHolder(
                layoutInflater.inflate(
                    R.layout.input_targetsstep2_row, viewGroup,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            val holder = viewHolder as ViewHolder

            val data = dataList[position]

            holder.tvExpenseType?.text = data.label

            // A zero amount leaves the field empty instead of showing "0".
            if (data.totalExpenses > 0) {
                holder.txtExpenseAmount?.setText(data.totalExpenses.toString())
            }

            // Assigned after setText, so the text change above still reaches this holder's
            // previous row, if any; since each position has its own view type, that row is the
            // same one.
            holder.data = data

        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Each position gets its own view type, so RecyclerView never reuses a holder built for
         * another position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var data: TargetExpenseType? = null
            val tvExpenseType: TextView = view.findViewById(R.id.tvExpenseType)
            val txtExpenseAmount: EditText = view.findViewById(R.id.txtExpenseAmount)

            init {
                txtExpenseAmount.addTextChangedListener(object : TextWatcher {

                    override fun afterTextChanged(s: Editable) {}

                    override fun beforeTextChanged(s: CharSequence, start: Int,
                                                   count: Int, after: Int) {
                    }

                    // Writes the parsed text into the bound row on every keystroke: "1500" stores
                    // 1500, and clearing the field stores 0.
                    override fun onTextChanged(s: CharSequence, start: Int,
                                               before: Int, count: Int) {

                        if (txtExpenseAmount.text.length > 0) {
                            data?.totalExpenses = txtExpenseAmount.text.toString().toInt()
                        } else {
                            data?.totalExpenses = 0
                        }

                    }
                })
            }

        }

    }

    /**
     * Loads stored targets for the school, year and month off the main thread and replaces the
     * held expense list with the result.
     */
    private fun fetchTargets() {

        val schoolId = DataManager.schoolInstance.id!!
        val targetYear = arguments?.getInt("targetYear")!!
        val targetMonth = arguments?.getInt("targetMonth")!!

        val progressDialog: Dialog? = activity?.showloader()

        thread(
            start = true,
            isDaemon = false,
            contextClassLoader = null,
            priority = -1
        ) {

            DataFacade(context = activity).schoolRepository.getTargets(
                schoolId,
                targetYear,
                targetMonth
            ) {

                // The fetched expenses are copied before the held list is cleared, so the copy
                // keeps its contents if both refer to the same list.
                val fetched = it!!.expenses.toList()
                DataManager.targetsInstance.expenses.clear()
                DataManager.targetsInstance.expenses.addAll(fetched)

                activity?.runOnUiThread {
                    // Row amounts are matched by label, e.g. a fetched expense of that type with
                    // amount 800 sets the row to 800, and types with no match reset to 0.
                    dataset.forEach { row ->
                        row.totalExpenses = fetched.firstOrNull { e -> e.expenseType == row.label }?.amount ?: 0
                    }
                    view?.findViewById<RecyclerView>(R.id.rvList)?.adapter?.notifyDataSetChanged()
                    view?.findViewById<EditText>(R.id.txtMonthlyEmi)?.setText(fetched.firstOrNull { e -> e.expenseType == TargetExpenseCategory.EMI.apply() }?.amount.toSafeString())
                }

            }

            progressDialog?.dismiss()

        }

    }

    /**
     * Sends the held incomes and expenses for the chosen month, adding copies for other months
     * when the "targetCopy" argument is true.
     */
    private fun saveTargetExpense() {

        val schoolId = DataManager.schoolInstance.id!!
        val targetYear = arguments?.getInt("targetYear")!!
        val targetMonth = arguments?.getInt("targetMonth")!!
        val isTargetCopy = arguments?.getBoolean("targetCopy")

        // Copies of the held lists, so later additions for copied months do not change
        // DataManager.targetsInstance.
        val setTargets = Targets(
            incomes = DataManager.targetsInstance.incomes.toMutableList(),
            expenses = DataManager.targetsInstance.expenses.toMutableList()
        )

        if (isTargetCopy == true) {

            // The list holds 1 to 12 minus the value 3, leaving 11 month numbers.
            val monthsExcludingAprils = (1..12).toMutableList()
            monthsExcludingAprils.remove(3)

            monthsExcludingAprils.forEach {
                // Each of the 11 months gets a copy of every held expense with only its month
                // changed; for example 4 held expenses give 4 + 44 = 48 entries.
                setTargets.expenses.addAll(DataManager.targetsInstance.expenses.map { expense ->
                    TargetExpense(
                        it,
                        expense.year,
                        expense.amount,
                        expense.expenseType,
                        expense.schoolId
                    )
                })
            }

        }

        val progressDialog: Dialog? = activity?.showloader()

        thread(
            start = true,
            isDaemon = false,
            contextClassLoader = null,
            priority = -1
        ) {

            DataFacade(context = activity).schoolRepository.saveTargets(
                schoolId,
                targetYear,
                targetMonth,
                setTargets
            ) {

                // Passing on the same arguments gives the summary page the month, year and copy
                // flag used here.
                HomeScreen.homeScreen?.loadPage(ViewTargetSummaryFragment().apply {
                    arguments = this@InputTargetExpenseFragment.arguments
                })

            }

            progressDialog?.dismiss()

        }

    }

}
