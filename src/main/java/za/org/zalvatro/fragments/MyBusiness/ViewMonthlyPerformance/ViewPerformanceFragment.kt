/*
 * Shows a twelve-month picker for the current year and opens the chosen month's performance
 * detail. The inflated layout is kept in root. onViewCreated sets the screen texts and wires the
 * year-to-date link. databind then finds each month's views by building resource names from the
 * month number. Months up to and including the current one become clickable and pass the 1-based
 * month, the year and a short month-and-year label to ViewPerformanceStep1Fragment in its
 * arguments. Later months are greyed out.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate

class ViewPerformanceFragment : Fragment(), View.OnClickListener {
    /**
     * Kept so databind can look up the per-month views by name.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_input_targets, container, false)

        return root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvTitle).text = "Please select the month you want to view."
        requireView().findViewById<TextView>(R.id.tvHeaderTitle).text = "View Performance"
        requireView().findViewById<TextView>(R.id.tvViewYearToDateStatement).text = "VIEW MONTHLY PERFORMANCE"
        requireView().findViewById<TextView>(R.id.tvViewYearToDateStatement).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvViewYearToDateStatement).setOnClickListener(this)

        databind();
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The year-to-date link swaps in YTDSFragment through the shared home screen.
            za.org.zalvatro.giraffe.R.id.tvViewYearToDateStatement -> HomeScreen.homeScreen?.loadPage(YTDSFragment())
        }
    }

    private fun databind() {
        val today = Utils.today().toDate()
        val currentMonth = today.get(Calendar.MONTH) +1 // Calendar.MONTH is zero-based
        val currentYear = today.get(Calendar.YEAR)

        for (month in 1..12) {
            // Ids are resolved by name, so month 3 looks up tvYearMonth3 and tvMonthMonth3. A name
            // without a matching view leaves the ?. calls below with nothing to update.
            val tvYearMonth = root?.findViewById<TextView>(resources.getIdentifier("tvYearMonth${month}", "id", activity?.packageName.toString()))
            val tvMonthMonth = root?.findViewById<TextView>(resources.getIdentifier("tvMonthMonth${month}", "id", activity?.packageName.toString()))

            tvYearMonth?.text = today.get(Calendar.YEAR).toString()

            // With a current month of 6, months 7 to 12 turn grey and get no listener, so they
            // cannot be opened.
            if (month > currentMonth) {
                tvYearMonth?.setTextColor(resources.getColor(R.color.gray_color))
                tvMonthMonth?.setTextColor(resources.getColor(R.color.gray_color))
            } else {
                // The whole month row is the tap target, and each listener keeps its own month and
                // year.
                root?.findViewById<LinearLayout>(resources.getIdentifier("tvMonth${month}", "id", activity?.packageName.toString()))?.setOnClickListener { loadFragment(month,currentYear) }
            }
        }
    }

    private fun loadFragment(paramMonth: Int,paramYear: Int) {

        val dataSet = ViewPerformanceStep1Fragment()
        val bundle = Bundle()
        // The month stays 1-based, as produced by the loop in databind.
        bundle.putInt("SelectedMonth", paramMonth)
        bundle.putInt("SelectedYear", paramYear)
        bundle.putString("targetMonthYear", "${getMonthShortName(paramMonth)} ${paramYear}")
        dataSet.arguments = bundle

        HomeScreen.homeScreen?.loadPage(dataSet);
    }

    private fun getMonthShortName(paramMonth: Int): String {

        val calendar = Calendar.getInstance()
        // Avoid rolling into the next month when today's day does not exist in the target month
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // Calendar months are zero-based, so month 3 sets index 2. The MMM pattern then gives the
        // short name in the default locale, e.g. Mar in English.
        calendar.set(Calendar.MONTH, paramMonth - 1)
        val sdf = SimpleDateFormat("MMM")
        sdf.calendar = calendar

        return sdf.format(calendar.time)
    }
}
