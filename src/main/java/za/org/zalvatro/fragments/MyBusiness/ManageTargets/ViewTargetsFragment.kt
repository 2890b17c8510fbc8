/*
 * Shows one year's twelve month tiles for viewing school targets, greys out months that have no
 * income or expense targets, and opens a summary page for a chosen month. When the view is
 * created, every tile is labelled with the "viewYear" argument and wired to fetchTargets. Then the
 * year's targets are loaded on a background thread, and each tile is either wired again or greyed.
 * fetchTargets loads one month into DataManager.targetsInstance and passes the month, the year and
 * a label to ViewTargetSummaryFragment through HomeScreen.
 */
package za.org.zalvatro.fragments.MyBusiness.ManageTargets

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Targets

class ViewTargetsFragment : Fragment() {

    /**
     * Holds the inflated layout so that databind and the background callbacks can look up tiles.
     * It is null until onCreateView runs.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_input_targets, container, false)
        return root
    }

    //called when the fragment view has been created
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvHeaderTitle).text =
            getString(R.string.view_targets)
        DataManager.resetInstance(Targets::class.java)
        // databind runs before the annual load, so all twelve tiles are clickable until the result
        // arrives. Afterwards the else branch changes only text colours.
        databind()
        fetchTargetsAnnual()
        requireView().findViewById<TextView>(R.id.tvTitle).text =
            getString(R.string.please_select_the_month_you_want_to_view_the_targets)
    }

    private fun databind() {
        val year = arguments!!.getInt("viewYear")
        // Tiles are found by name through getIdentifier with the activity's package. If an id is
        // missing, getIdentifier gives 0, the lookup finds nothing and the safe call skips that
        // tile.
        for (i in 1..12) {
            root?.findViewById<TextView>(
                resources.getIdentifier(
                    "tvYearMonth$i", "id",
                    activity?.packageName.toString()
                )
            )?.text = year.toString()
            root?.findViewById<LinearLayout>(
                resources.getIdentifier(
                    "tvMonth$i", "id",
                    activity?.packageName.toString()
                )
            )?.setOnClickListener {
                // The closure captures i and year, so each tile fetches its own month.
                fetchTargets(i, year)
            }
        }
    }

    internal fun getMonthShortName(month: Int): String {
        val cal = Calendar.getInstance()
        // The day is set to 1 before the month so that a current day of 31 cannot roll into the
        // next month, as it would when the month is February.
        cal[Calendar.DAY_OF_MONTH] = 1
        // month is 1-based, so 3 becomes Calendar index 2 and formats as "Mar" in the default
        // locale.
        cal[Calendar.MONTH] = month - 1
        return SimpleDateFormat("MMM").apply { calendar = cal }.format(cal.time)
    }

    internal fun fetchTargets(month: Int, year: Int) {
        val schoolId = DataManager.schoolInstance.id!!
        val progressDialog: Dialog? = activity?.showloader()
        // thread(true) starts the worker at once, which keeps the repository call off the UI
        // thread.
        thread(true) {
            DataFacade(activity).schoolRepository.getTargets(
                schoolId,
                year,
                month
            ) {
                // Stores the month's result in shared DataManager state before the summary page is
                // built.
                DataManager.targetsInstance = it!!
                val mFragment = ViewTargetSummaryFragment()
                val mBundle = Bundle()
                mBundle.putInt(
                    "targetMonth",
                    month
                )
                mBundle.putInt(
                    "targetYear",
                    year
                )
                // The label is the short month name, a space and the year.
                mBundle.putString(
                    "targetMonthYear",
                    getMonthShortName(
                        month
                    ) + " " + year
                )//converts month to short string
                mFragment.arguments = mBundle
                HomeScreen.homeScreen?.loadPage(mFragment)
            }
            // The loader is dismissed on the worker thread once getTargets returns.
            progressDialog?.dismiss()
        }
    }

    private fun fetchTargetsAnnual() {
        val schoolId = DataManager.schoolInstance.id!!
        val year = arguments!!.getInt("viewYear")
        val progressDialog: Dialog? = activity?.showloader()
        thread(true) {
            // Passes null for the month, unlike fetchTargets, and reads the incomes and expenses
            // lists from the result.
            DataFacade(activity).schoolRepository.getTargets(
                schoolId,
                year,
                null
            ) {
                // View changes are posted to the UI thread. If the activity is gone, the safe call
                // skips them.
                activity?.runOnUiThread {
                    val incomeTargetsMap = it!!.incomes
                    val expensesTargetsMap = it.expenses
                    val incomeTargetsMonthsList = incomeTargetsMap.map { it.month }
                    val expenditureTargetsMonthsList = expensesTargetsMap.map { it.month }
                    // Months from either list count. For example, incomes in months 1 and 3 plus
                    // expenses in months 3 and 5 give 1, 3 and 5, so the other nine tiles are
                    // greyed.
                    val allTargetsMonthsList =
                        incomeTargetsMonthsList.union(expenditureTargetsMonthsList).distinct()
                    for (i in 1..12) {
                        if (allTargetsMonthsList.contains(i)) {
                            root?.findViewById<LinearLayout>(
                                resources.getIdentifier(
                                    "tvMonth$i",
                                    "id",
                                    activity?.packageName.toString()
                                )
                            )?.setOnClickListener {
                                fetchTargets(i, year)
                            }
                        } else {
                            // Tiles without targets grey both their year text and their month
                            // text, using the tvYearMonth and tvMonthMonth ids.
                            root?.findViewById<TextView>(
                                resources.getIdentifier(
                                    "tvYearMonth$i",
                                    "id",
                                    activity?.packageName.toString()
                                )
                            )?.setTextColor(
                                resources.getColor(R.color.gray_color)
                            )
                            root?.findViewById<TextView>(
                                resources.getIdentifier(
                                    "tvMonthMonth$i",
                                    "id",
                                    activity?.packageName.toString()
                                )
                            )?.setTextColor(
                                resources.getColor(R.color.gray_color)
                            )
                        }
                    }
                }
            }
            progressDialog?.dismiss()
        }
    }

}
