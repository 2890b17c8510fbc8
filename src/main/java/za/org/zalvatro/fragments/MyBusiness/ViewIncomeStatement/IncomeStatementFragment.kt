/*
 * Shows a twelve-month picker for the current year and opens a school's revenue summary or detail
 * page when the user picks something. onCreateView keeps the inflated layout in root, and
 * onViewCreated then calls databind, which finds each month cell by building its view id from the
 * month index. Only months up to the current one get click handlers. Each fetch shows a loader and
 * calls the repository on a background thread using the school id from DataManager. A non-null
 * result is packed into a Bundle with a month-year label and handed to HomeScreen.homeScreen as a
 * new fragment, while a null result brings up the offline prompt.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewIncomeStatement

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
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolRevenueDetail
import za.org.zalvatro.data.models.SchoolRevenueSummary

class IncomeStatementFragment : Fragment() {

    /**
     * Set in onCreateView, so databind must run after inflation; lookups through it use safe calls
     * and do nothing while it is null.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_input_targets, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
    }

    private fun databind() {
        val today = Utils.today().toDate()
        // Calendar.MONTH is zero-based, so 1 is added to match the 1..12 loop index; in March
        // MONTH is 2, so currentMonth is 3 and cells 1 to 3 get listeners while 4 to 12 are
        // greyed.
        val currentMonth = today.get(Calendar.MONTH) + 1
        val currentYear = today.get(Calendar.YEAR)
        for (i in 1..12) {
            // Ids are resolved by name at runtime, for example i = 5 looks up "tvYearMonth5"; the
            // nullable casts let a view that isn't found be skipped.
            val tvMonth = root?.findViewById(resources.getIdentifier("tvYearMonth$i", "id", activity?.packageName.toString())) as TextView?
            val tvMonthMonth = root?.findViewById(resources.getIdentifier("tvMonthMonth$i", "id", activity?.packageName.toString())) as TextView?
            tvMonth?.text = today.get(Calendar.YEAR).toString()
            // Months after the current one are greyed out and not selectable
            if (i > currentMonth) {
                tvMonth?.setTextColor(resources.getColor(R.color.gray_color))
                tvMonthMonth?.setTextColor(resources.getColor(R.color.gray_color))
            } else {
                (root?.findViewById(resources.getIdentifier("tvMonth$i", "id", activity?.packageName.toString())) as LinearLayout?)?.setOnClickListener {
                    fetchRevenueSummary(i, currentYear)
                }
            }
        }
        requireView().findViewById<TextView>(R.id.tvHeaderTitle).setText(R.string.view_income_statement)
        requireView().findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.please_select_the_month_you_want_to_view))
        // This button always requests the detail for the current month and year, whichever month
        // cell was tapped.
        requireView().findViewById<TextView>(R.id.tvViewYearToDateStatement).setText("VIEW TRANSACTION LIST")
        requireView().findViewById<TextView>(R.id.tvViewYearToDateStatement).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvViewYearToDateStatement).setOnClickListener {
            fetchRevenueDetail(currentMonth, currentYear)
        }
    }

    internal fun getMonthShortName(monthNumber: Int): String {
        val cal = Calendar.getInstance()
        // The day is set to 1 before the month so that a day such as 31 cannot roll the date into
        // the following month when the target month is shorter.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.MONTH, monthNumber - 1)
        // "MMM" gives the short month name in the default locale, such as "Feb" for monthNumber 2.
        val month_date = SimpleDateFormat("MMM")
        month_date.setCalendar(cal)
        return month_date.format(cal.getTime())
    }

    private fun fetchRevenueSummary(month: Int, year: Int) {
        // The !! throws if the school has no id, before any loader is shown.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).schoolRepository.getRevenueSummary(schoolId, year, month) { summary: SchoolRevenueSummary? ->
                if (summary == null) {
                    activity?.showOfflineConfirmation()
                } else {
                    val bundle = Bundle()
                    bundle.putParcelable("revenue_summary", summary)
                    // The label is the month abbreviation, a space and the year, stored under
                    // "targetMonthYear".
                    bundle.putString("targetMonthYear", "${getMonthShortName(month)} $year")
                    HomeScreen.homeScreen?.loadPage(IncomeStatementSummaryFragment().apply {
                        arguments = bundle
                    })
                }
            }
            // Runs on the worker thread once getRevenueSummary returns.
            dialog?.dismiss()
        }
    }

    private fun fetchRevenueDetail(month: Int, year: Int) {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.showloader()
        thread {
            // Follows the same flow as fetchRevenueSummary, but calls getRevenueDetail and stores
            // the result under "revenue_detail".
            DataFacade(activity).schoolRepository.getRevenueDetail(schoolId, year, month) { detail: SchoolRevenueDetail? ->
                if (detail == null) {
                    activity?.showOfflineConfirmation()
                } else {
                    val bundle = Bundle()
                    bundle.putParcelable("revenue_detail", detail)
                    bundle.putString("targetMonthYear", "${getMonthShortName(month)} $year")
                    HomeScreen.homeScreen?.loadPage(IncomeStatementDetailFragment().apply {
                        arguments = bundle
                    })
                }
            }
            dialog?.dismiss()
        }
    }
}
