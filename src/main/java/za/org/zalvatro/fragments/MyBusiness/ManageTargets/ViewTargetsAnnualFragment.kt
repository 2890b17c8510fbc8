/*
 * Shows a month-by-month income versus expense summary for one school and the year passed in the
 * "targetYear" fragment argument. onViewCreated starts fetchTargetsAnnual, which reads the school
 * id and year, shows a loader and calls the repository's getTargets from a new thread. Its
 * callback posts databind to the UI thread. databind walks months 1 to 12, totals that month's
 * positive amounts and fills views it finds by name, such as "progressIncome3". btnExit loads
 * MyBusinessFragment through HomeScreen.
 */
package za.org.zalvatro.fragments.MyBusiness.ManageTargets

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.fragments.MyBusiness.MyBusinessFragment

class ViewTargetsAnnualFragment : Fragment(), View.OnClickListener {

    /**
     * Kept from onCreateView so that databind, which runs later from the fetch callback, can look
     * up each month's views.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_view_targets_step2, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fetch only starts work here; the title below is set before any data arrives, because
        // databind is posted back to the UI thread.
        fetchTargetsAnnual()
        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(
            R.string.view_target_summary_annual_title,
            DataManager.schoolInstance.name,
            arguments?.getInt("targetYear").toString()
        )
        requireView().findViewById<Button>(R.id.btnExit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnExit -> {
                val fragment = MyBusinessFragment()
                HomeScreen.homeScreen?.loadPage(fragment, getString(R.string.my_buisness))
            }
        }
    }

    private fun databind(dataset: Targets) {

        // Null arguments throw here; a Bundle without the key yields 0 from getInt.
        val targetYear = arguments?.getInt("targetYear") ?: throw NullPointerException()

        for (monthNumber in 1..12) {
            // Null and non-positive amounts are filtered out first, so the throw inside sumOf
            // cannot fire. Example: March amounts 500, null, -20 and 300 give 800.
            val monthIncomeTotal =
                dataset.incomes.filter { it.year == targetYear && it.month == monthNumber && (it.amount ?: 0) > 0 }
                    .sumOf { it.amount ?: throw NullPointerException() }

            val monthExpenseTotal =
                dataset.expenses.filter { it.year == targetYear && it.month == monthNumber && (it.amount ?: 0) > 0 }
                    .sumOf { it.amount ?: throw NullPointerException() }

            // Each view id is resolved at runtime from a name built with the month number, so
            // layout ids must follow the pattern, such as "progressIncome1" through
            // "progressIncome12".
            val progressIncome =
                root?.findViewById<ProgressBar>(
                    resources.getIdentifier(
                        "progressIncome$monthNumber",
                        "id",
                        activity?.packageName.toString()
                    )
                )

            val progressExpense =
                root?.findViewById<ProgressBar>(
                    resources.getIdentifier(
                        "progressExpense$monthNumber",
                        "id",
                        activity?.packageName.toString()
                    )
                )

            val tvIncome =
                root?.findViewById<TextView>(
                    resources.getIdentifier(
                        "tvIncome$monthNumber",
                        "id",
                        activity?.packageName.toString()
                    )
                )
            val tvExpense =
                root?.findViewById<TextView>(
                    resources.getIdentifier(
                        "tvExpense$monthNumber",
                        "id",
                        activity?.packageName.toString()
                    )
                )
            val tvProfit =
                root?.findViewById<TextView>(
                    resources.getIdentifier(
                        "tvProfit$monthNumber",
                        "id",
                        activity?.packageName.toString()
                    )
                )

            val tvLoss =
                root?.findViewById<TextView>(
                    resources.getIdentifier(
                        "tvLoss$monthNumber",
                        "id",
                        activity?.packageName.toString()
                    )
                )

            // Colours are set again on every bind for both totals; only the profit and loss labels
            // get green or red.
            tvIncome?.setTextColor(Color.parseColor(getString(R.color.black_color)))
            tvExpense?.setTextColor(Color.parseColor(getString(R.color.black_color)))

            //Is there is net profit or Loss for this month

            var netProfit: Int = monthIncomeTotal.minus(monthExpenseTotal)

            // Example: income 1000 and expense 400 give netProfit 600, so the label shows "Profit
            // = R600", the income bar is 100 and the expense bar is 40.
            if (netProfit > 0) {
                tvProfit?.text = "Profit = R$netProfit"
                tvProfit?.setTextColor(Color.parseColor(getString(R.color.green_100)))
                tvLoss?.visibility = View.GONE

                //We show income and expense with Income = 100%

                progressIncome?.progress = 100

                tvIncome?.text = monthIncomeTotal.toString()

                tvExpense?.text = monthExpenseTotal.toString()

                // Income is positive in this branch, so the division is safe. With zero expense
                // the expense bar keeps whatever progress it already had.
                if (monthExpenseTotal > 0) {
                    progressExpense?.progress =
                        ((monthExpenseTotal.toFloat() / monthIncomeTotal) * 100).toInt()

                }

            } else {

                // Example: income 300 and expense 1200 give a loss of 900, the expense bar 100 and
                // the income bar 25.
                val loss: Int = monthExpenseTotal.minus(monthIncomeTotal)

                if (loss > 0) {

                    tvLoss?.text = "Loss = R$loss"
                    tvLoss?.setTextColor(Color.parseColor(getString(R.color.red_color)))
                    tvProfit?.visibility = View.GONE

                    //We show income and expense with Expense = 100%
                    progressExpense?.progress = 100

                    tvIncome?.text = monthIncomeTotal.toString()
                    tvExpense?.text = monthExpenseTotal.toString()

                    // Expense is positive in this branch, so dividing by it is safe.
                    if (monthIncomeTotal > 0) {
                        progressIncome?.progress =
                            ((monthIncomeTotal.toFloat().div(monthExpenseTotal) * 100).toInt())
                    }

                } else {


                    // Reached only when the totals are equal, including a month with no entries at
                    // all, so neither label is shown.
                    tvLoss?.visibility = View.GONE
                    tvProfit?.visibility = View.GONE

                    tvIncome?.text = monthIncomeTotal.toString()
                    tvExpense?.text = monthExpenseTotal.toString()

                    //We show income and expense both 0%
                    progressIncome?.progress = 0
                    progressExpense?.progress = 0

                }
            }

        }
    }

    private fun fetchTargetsAnnual() {

        // These throws happen on the calling thread, before the worker thread or the loader
        // starts.
        val schoolId =
            DataManager.schoolInstance.id ?: throw NullPointerException()
        val targetYear =
            arguments?.getInt("targetYear") ?: throw NullPointerException()

        // No loader is shown when the fragment has no activity, and progress stays null.
        val progress = activity?.let { showloader(it) }
        thread(start = true) {

            DataFacade(activity as Context?).schoolRepository.getTargets(
                schoolId,
                targetYear,
                null
            ) {

                activity?.runOnUiThread {
                    // A null result from getTargets throws here. If the activity is gone, the
                    // result is dropped.
                    databind(it!!)
                }
            }
            // Called on the worker thread once getTargets returns.
            progress?.dismiss()
        }
    }

}
