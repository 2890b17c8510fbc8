/*
 * Shows the business menu for the school held in DataManager and routes every button through one
 * click handler, which clears DataManager state and opens the chosen page through
 * HomeScreen.homeScreen. Most pages load with the "Business" tag, but the home icon loads without
 * it. The income and expense buttons first fetch the current year's summary on a background
 * thread. That summary is passed as a parcelable argument to a summary fragment, or an offline
 * confirmation is shown instead when the repository returns null. The last-synced label appears
 * only once a business sync time has been stored.
 */
package za.org.zalvatro.fragments.MyBusiness

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.Calendar

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.toDate
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.SelectActionFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.ViewPerformanceFragment
import za.org.zalvatro.fragments.MyBusiness.ViewIncomeStatement.IncomeStatementFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.ViewPerformanceFragment as MonthlyPerformanceFragment
import za.org.zalvatro.fragments.MyBusiness.RecordExpenses.ExpensesSummaryFragment
import za.org.zalvatro.fragments.MyBusiness.RecordIncome.IncomeSummaryFragment

class MyBusinessFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_business, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before schoolInstance is read below, so the school name shown relies on this reset
        // leaving the school in place.
        DataManager.apply { resetAllExceptSchool() }

        requireView().findViewById<TextView>(R.id.tv_schoolname).text =
            DataManager.schoolInstance.name

        // All seven views share this fragment as their listener, so onClick tells them apart only
        // by view id.
        requireView().findViewById<Button>(R.id.btnManageTargets).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRecordIncome).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRecordExpense).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewIncomeStatement).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewPerformence).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnView5starPerformence).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.imgHome).setOnClickListener(this)

        val preferences = UserPreference.instance(requireActivity())

        // The last-synced label stays hidden until a business sync has happened
        if (with(UserPreference) { preferences.business_last_synced_at }.isNullOrEmpty()) return

        requireView().findViewById<TextView>(R.id.tvLastSyncedAt).apply {
            // Fills the last_synced_on format string with the stored sync time and then reveals
            // the label, which is otherwise left as the layout defines it.
            text = getString(
                R.string.last_synced_on,
                with(UserPreference) { preferences.business_last_synced_at }
            )
            visibility = View.VISIBLE
        }

    }


    override fun onClick(v: View?) {
        // The reset happens on every click, even for ids that match no branch, before any page is
        // chosen or any fetch starts.
        DataManager.apply { resetAllExceptSchool() }
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnManageTargets -> {
                val fragment = SelectActionFragment()
                HomeScreen.homeScreen?.loadPage(fragment,"Business")
            }

            za.org.zalvatro.giraffe.R.id.btnRecordIncome -> {
                fetchSchoolIncome()
            }

            za.org.zalvatro.giraffe.R.id.btnViewIncomeStatement -> {
                val fragment = IncomeStatementFragment()
                HomeScreen.homeScreen?.loadPage(fragment,"Business")
            }

            za.org.zalvatro.giraffe.R.id.btnRecordExpense -> {
                fetchSchoolExpenses()
            }

            za.org.zalvatro.giraffe.R.id.btnViewPerformence -> {
                val fragment = MonthlyPerformanceFragment()
                HomeScreen.homeScreen?.loadPage(fragment,"Business")
            }

            za.org.zalvatro.giraffe.R.id.btnView5starPerformence -> {
                val fragment = ViewPerformanceFragment()
                HomeScreen.homeScreen?.loadPage(fragment,"Business")
            }
            za.org.zalvatro.giraffe.R.id.imgHome -> {
                val fragment = HomeFragment()
                // Loaded without the "Business" tag, unlike every other page opened from this
                // menu.
                HomeScreen.homeScreen?.loadPage(fragment)
            }

            else -> {}
        }
    }
    /**
     * Requires the school to have an id, because the !! throws before the loader is shown. The
     * year passed on is the Calendar.YEAR field of today's date, so only the current year's income
     * is requested.
     */
    private fun fetchSchoolIncome() {

        val schoolId = DataManager.schoolInstance.id!!
        val calendar = Utils.today().toDate()
        val year = calendar.get(Calendar.YEAR)

        // The loader is created on the calling thread, before the worker thread starts, and is
        // null when the fragment has no activity.
        val loader =  activity?.showloader()

        thread {
            DataFacade(activity).schoolRepository.getIncomeSummary(schoolId, year) {

                // A null summary is treated as a failed fetch: the user gets the offline prompt
                // and no summary page is loaded.
                if (it == null) {
                    activity?.showOfflineConfirmation()
                    return@getIncomeSummary
                }

                val fragment = IncomeSummaryFragment()
                val args = Bundle()

                val schoolIncomeSummary = it
                // The receiving fragment has to look up this same key to get the summary back.
                args.putParcelable("income_summary", schoolIncomeSummary)

                fragment.arguments = args

                HomeScreen.homeScreen?.loadPage(fragment,"Business")
            }
            // Runs after getIncomeSummary returns, whether or not the callback loaded a page.
            loader?.dismiss()
        }
    }

    /**
     * Follows the same steps as fetchSchoolIncome, but calls getExpenseSummary, stores the result
     * under "expense_summary" and opens ExpensesSummaryFragment.
     */
    private fun fetchSchoolExpenses() {

        val schoolId = DataManager.schoolInstance.id!!
        val calendar = Utils.today().toDate()
        val year = calendar.get(Calendar.YEAR)

        val loader =  activity?.showloader()


        thread {
            DataFacade(activity).schoolRepository.getExpenseSummary(schoolId, year) {

                // As with income, a null result shows the offline prompt and skips the expense
                // page.
                if (it == null) {
                    activity?.showOfflineConfirmation()
                    return@getExpenseSummary
                }

                val fragment = ExpensesSummaryFragment()
                val args = Bundle()

                val expenseSummary = it
                args.putParcelable("expense_summary", expenseSummary)

                fragment.arguments = args

                HomeScreen.homeScreen?.loadPage(fragment,"Business")
            }
            // Dismisses the loader after getExpenseSummary returns, on both the null path and the
            // success path.
            loader?.dismiss()
        }
    }

}
