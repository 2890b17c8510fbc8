/*
 * Drives the MyBusiness pages end to end under Robolectric through an AppDriver. Each test starts
 * from the home screen's business tile and seeds data through DataFacade repositories: learners,
 * staff, or income and expense records. It then taps through the target, income, expense or
 * income-statement pages and checks the totals those pages show. The private helpers share one
 * path: open a summary page, pick a type in its spinner, press Next, fill the form, confirm and
 * close the dialogs, then reopen the summary to read the saved figure back. The offline tests turn
 * the network off after one online visit to the summary page, then read the new record from the
 * local BusinessData store.
 */
package za.org.zalvatro.fragments.MyBusiness

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.SchoolEvent
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.repositories.OfflineRepository.BusinessData
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.InputTargetExpenseFragment
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.InputTargetFragment
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.InputTargetIncomeFragment
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.SelectActionFragment
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.ViewTargetSummaryFragment
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.ViewTargetsAnnualFragment
import za.org.zalvatro.fragments.MyBusiness.ManageTargets.ViewTargetsFragment
import za.org.zalvatro.fragments.MyBusiness.RecordExpenses.ExpensesSummaryFragment
import za.org.zalvatro.fragments.MyBusiness.RecordExpenses.RecordLoanExpenseFragment
import za.org.zalvatro.fragments.MyBusiness.RecordExpenses.RecordOtherExpenseFragment
import za.org.zalvatro.fragments.MyBusiness.RecordExpenses.RecordSalaryExpenseFragment
import za.org.zalvatro.fragments.MyBusiness.RecordIncome.IncomeSummaryFragment
import za.org.zalvatro.fragments.MyBusiness.RecordIncome.RecordFeeFragment
import za.org.zalvatro.fragments.MyBusiness.RecordIncome.RecordOtherIncomeFragment
import za.org.zalvatro.fragments.MyBusiness.RecordIncome.RecordSubsidyFragment
import za.org.zalvatro.fragments.MyBusiness.ViewIncomeStatement.IncomeStatementDetailFragment
import za.org.zalvatro.fragments.MyBusiness.ViewIncomeStatement.IncomeStatementFragment
import za.org.zalvatro.fragments.MyBusiness.ViewIncomeStatement.IncomeStatementSummaryFragment
import java.util.Calendar

/** The MyBusiness records, each from the start through HomeScreen's business tile. */
@RunWith(RobolectricTestRunner::class)
class BusinessRecordsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver and app.
     * The driver is stopped again in stop.
     */
    private val driver = AppDriver()
    /**
     * The school id used by every repository call here that enrols or records something, and by
     * the BusinessData reads in the offline tests.
     */
    private val school = 1

    /**
     * Runs after every test, whether it passed or failed, so the next test never inherits this
     * one's app.
     */
    @After
    fun stop() = driver.stop()

    /**
     * Every test calls this first. It goes home, taps the business tile and returns the
     * MyBusinessFragment once it is the current page.
     */
    private fun business(): MyBusinessFragment {
        driver.home()
        driver.click(R.id.llMyBusiness)
        return driver.waitForPage(MyBusinessFragment::class.java)
    }

    /** The row of the list [list] whose [label] view reads [name]. */
    private fun row(list: Int, label: Int, name: String): View =
        (0 until driver.view<RecyclerView>(list).adapter!!.itemCount).asSequence().map { driver.row(list, it) }
            .first { it.findViewById<TextView>(label).text.toString() == name }

    /**
     * Presses Confirm on the first dialog and idles so the save runs and the success dialog can
     * appear, then presses its Close button. Each waitFor keeps evaluating its block until the
     * button is found, so a dialog that shows a moment later does not fail the step.
     */
    private fun confirmAndClose() {
        driver.waitFor("the confirm dialog") { driver.dialog()?.findViewById<View>(R.id.btnConfirm) }.performClick()
        driver.idle()
        driver.waitFor("the success dialog") { driver.dialog()?.findViewById<View>(R.id.btnClose) }.performClick()
        driver.idle()
    }

    /** Picks March of the year shown and fills its income and expense targets, then shows the summary. */
    private fun enterMarchTargets(learners: String, subsidy: String, other: String, rent: String, emi: String) {
        driver.waitForPage(InputTargetFragment::class.java)
        // The click on March is repeated inside waitFor until the current page is the
        // income-target page, so a click that does not switch pages at once is simply tried again.
        driver.waitFor("March to open") { driver.click(R.id.tvMonth3); driver.page as? InputTargetIncomeFragment }
        driver.waitForPage(InputTargetIncomeFragment::class.java)
        // Waits until the total-learners label holds a count other than empty or "0". That shows
        // the learner enrolled by the test has been loaded before its row is edited.
        driver.waitFor("the learner counts") { driver.text(R.id.tvTotalLearners).takeIf { it.isNotEmpty() && it != "0" } }
        // The first row of the fee list starts at "1" from the single enrolled learner. The
        // assertion checks that count, then the field is overwritten with the target learner
        // count.
        val count = driver.row(R.id.rv_target_fees_list, 0).findViewById<EditText>(R.id.txtAgeGroupLearners)
        assertEquals("the enrolled learner is counted", "1", count.text.toString())
        count.setText(learners)
        driver.type(R.id.txtSubsidy, subsidy)
        driver.type(R.id.txtOther, other)
        driver.click(R.id.btnNext)
        driver.waitForPage(InputTargetExpenseFragment::class.java)
        // Rent is found by its label rather than by its position, so the order of the expense rows
        // does not matter.
        row(R.id.rvList, R.id.tvExpenseType, "Rent").findViewById<EditText>(R.id.txtExpenseAmount).setText(rent)
        driver.type(R.id.txtMonthlyEmi, emi)
        driver.click(R.id.btnNext)
        driver.waitForPage(ViewTargetSummaryFragment::class.java)
    }

    /**
     * Enrols one learner in the first age group and the first class and returns the learner the
     * repository hands to its callback. The callback must have run before this method returns;
     * otherwise learner!! throws.
     */
    private fun enrolLearner(fee: Int = 450): Learner {
        var learner: Learner? = null
        DataFacade(driver.activity).learnerRepository.enrolLearner(Learner(first_name = "Lerato", last_name = "Dlamini", date_of_birth = "05-Mar-2022",
            enrolled_fees = fee, age_group_info = DataManager.ageGroupInfoList.first(), class_info = DataManager.classInfoList.first()), school) { learner = it }
        return learner!!
    }

    @Test
    fun monthlyTargetsAreSavedWithProfitAndShownAgainByViewTargets() {
        business()
        enrolLearner()
        driver.click(R.id.btnManageTargets)
        driver.waitForPage(SelectActionFragment::class.java)
        driver.click(R.id.btnInputMonthlyTargets)
        enterMarchTargets(learners = "10", subsidy = "1000", other = "200", rent = "3000", emi = "500")
        // The expected fee income is the first age group's fee times the ten learners typed. With
        // a fee of 450, that is 4500. Income is then 4500 + 1000 subsidy + 200 other = 5700,
        // expense is 3000 rent + 500 EMI = 3500, and profit is 2200.
        val fee = DataManager.ageGroupInfoList.first().fees * 10
        // The summary page prefixes amounts with R, while the annual grid checked below shows bare
        // numbers.
        assertEquals("R${fee + 1200}", driver.text(R.id.tvTotalIncome))
        assertEquals("R3500", driver.text(R.id.tvTotalExpense))
        assertEquals("Profit = R${fee + 1200 - 3500}", driver.text(R.id.tvProfit))
        driver.click(R.id.btnDone)
        driver.waitForPage(ViewTargetsAnnualFragment::class.java)
        // Waits for March's income cell to be filled before the grid is read.
        driver.waitFor("March's totals") { driver.text(R.id.tvIncome3).takeIf { it.isNotEmpty() } }
        assertEquals("${fee + 1200}", driver.text(R.id.tvIncome3))
        assertEquals("3500", driver.text(R.id.tvExpense3))
        // July shows March's income, so saving March also fills the later months.
        assertEquals("July has March's income copied", "${fee + 1200}", driver.text(R.id.tvIncome7))

        // Leaves the targets and comes back through View Monthly Targets, so the totals below come
        // from stored targets rather than from the input pages.
        driver.click(R.id.btnExit)
        driver.waitForPage(MyBusinessFragment::class.java)
        driver.click(R.id.btnManageTargets)
        driver.waitForPage(SelectActionFragment::class.java)
        driver.click(R.id.btnViewMonthlyTargets)
        driver.waitForPage(ViewTargetsFragment::class.java)
        driver.click(R.id.tvMonth3)
        driver.waitForPage(ViewTargetSummaryFragment::class.java)
        assertEquals("R${fee + 1200}", driver.text(R.id.tvTotalIncome))
        assertEquals("R3500", driver.text(R.id.tvTotalExpense))
    }

    @Test
    fun annualTargetsForNextYearAreSavedAndShownByViewAnnualTargets() {
        business()
        enrolLearner()
        driver.click(R.id.btnManageTargets)
        driver.waitForPage(SelectActionFragment::class.java)
        driver.click(R.id.btnInputAnnualTargets)
        // The schedule dialog is picked out of all shown dialogs by its tv_schedule_open view.
        val schedule = ShadowDialog.getShownDialogs().first { it.findViewById<TextView>(R.id.tv_schedule_open) != null }
        assertEquals("Manage Annual Target Window now open", schedule.findViewById<TextView>(R.id.tv_schedule_open).text.toString())
        // Closing the open-window dialog lets the annual input continue.
        schedule.findViewById<View>(R.id.btnClose).performClick()
        // Annual targets are entered for next year. The March column header must read that year
        // before any input starts.
        val next = Calendar.getInstance().get(Calendar.YEAR) + 1
        driver.waitFor("next year's months") { driver.text(R.id.tvYearMonth3).takeIf { it == "$next" } }
        // With zero learners and empty other-income and EMI fields, income is just the 1000
        // subsidy and expense just the 1500 rent. That gives "Loss = R500" in tvLoss instead of a
        // profit line.
        enterMarchTargets(learners = "0", subsidy = "1000", other = "", rent = "1500", emi = "")
        assertEquals("Loss = R500", driver.text(R.id.tvLoss))
        driver.click(R.id.btnDone)
        driver.waitForPage(ViewTargetsAnnualFragment::class.java)
        // July is filled once March has been copied forward, and its expense equals March's 1500.
        driver.waitFor("the months copied from March") { driver.text(R.id.tvIncome7).takeIf { it.isNotEmpty() } }
        assertEquals("1500", driver.text(R.id.tvExpense7))

        driver.click(R.id.btnExit)
        driver.waitForPage(MyBusinessFragment::class.java)
        driver.click(R.id.btnManageTargets)
        driver.waitForPage(SelectActionFragment::class.java)
        // Reopened through View Annual Targets, March shows the same 1000 income and 1500 expense
        // that were entered.
        driver.click(R.id.btnViewAnnualTargets)
        driver.waitForPage(ViewTargetsFragment::class.java)
        driver.click(R.id.tvMonth3)
        driver.waitForPage(ViewTargetSummaryFragment::class.java)
        assertEquals("R1000", driver.text(R.id.tvTotalIncome))
        assertEquals("R1500", driver.text(R.id.tvTotalExpense))
    }

    /**
     * Opens the income summary, selects spinner position type and presses Next. The position
     * decides the recording page: the tests use 1 for fees, 2 for subsidy and 3 for other income.
     * The idle lets the spinner's selection be handled before Next is pressed.
     */
    private fun openIncome(type: Int) {
        driver.click(R.id.btnRecordIncome)
        driver.waitForPage(IncomeSummaryFragment::class.java)
        driver.view<Spinner>(R.id.spinner_income_type).setSelection(type)
        driver.idle()
        driver.click(R.id.btnNext)
    }

    /**
     * Waits for the business page, then opens the income summary again so that it shows what was
     * just saved.
     */
    private fun incomeSummary(): IncomeSummaryFragment {
        driver.waitForPage(MyBusinessFragment::class.java)
        driver.click(R.id.btnRecordIncome)
        return driver.waitForPage(IncomeSummaryFragment::class.java)
    }

    @Test
    fun schoolFeeIncomePerLearnerReachesTheIncomeSummary() {
        business()
        enrolLearner()
        openIncome(1)
        driver.waitForPage(RecordFeeFragment::class.java)
        val learner = driver.row(R.id.rvList, 0)
        assertEquals("Lerato Dlamini", learner.findViewById<TextView>(R.id.tv_learner_name).text.toString())
        // 400 is received against a 450 fee with a 50 discount. The summary below reports the 400
        // received.
        learner.findViewById<EditText>(R.id.txtReceivedAmt).setText("400")
        learner.findViewById<EditText>(R.id.txtDiscount).setText("50")
        learner.findViewById<TextView>(R.id.txtReceivedDate).text = Utils.today()
        driver.click(R.id.btnNext)
        confirmAndClose()
        incomeSummary()
        // The income summary prints amounts with a decimal part, as in R400.0.
        assertEquals("Fee R400.0", driver.text(R.id.tv_income_fee))
        assertEquals("R400.0", driver.text(R.id.tv_income_actual))
    }

    @Test
    fun subsidyAndOtherIncomeReachTheSummaryAndAnEmptyAmountIsRefused() {
        business()
        openIncome(2)
        driver.waitForPage(RecordSubsidyFragment::class.java)
        // Pressing Next with an empty amount puts the required-field error on the amount box and
        // opens no confirm dialog.
        driver.click(R.id.btnNext)
        assertEquals(driver.activity.getString(R.string.this_field_is_required), driver.view<EditText>(R.id.txtReceivedAmt).error?.toString())
        assertEquals(null, driver.dialog())
        driver.view<RadioButton>(R.id.rbSourceDsd).isChecked = true
        driver.type(R.id.txtReceivedAmt, "1500")
        driver.click(R.id.btnNext)
        confirmAndClose()

        driver.waitForPage(MyBusinessFragment::class.java)
        // Back on the business page, position 3 opens the other-income page.
        openIncome(3)
        driver.waitForPage(RecordOtherIncomeFragment::class.java)
        driver.view<RadioButton>(R.id.rbModeCash).isChecked = true
        driver.type(R.id.txtDescription, "Cake sale")
        driver.type(R.id.txtReceivedAmt, "300")
        driver.click(R.id.btnNext)
        confirmAndClose()

        incomeSummary()
        assertEquals("Subsidy R1500.0", driver.text(R.id.tv_income_subsidy))
        assertEquals("Other R300.0", driver.text(R.id.tv_income_other))
    }

    /**
     * Same steps as openIncome, for expenses: position 1 opens salaries, 2 the loan repayment and
     * 3 other expenses.
     */
    private fun openExpense(type: Int) {
        driver.click(R.id.btnRecordExpense)
        driver.waitForPage(ExpensesSummaryFragment::class.java)
        driver.view<Spinner>(R.id.spinner_expense_type).setSelection(type)
        driver.idle()
        driver.click(R.id.btnNext)
    }

    /**
     * Reopens the expense summary from the business page so that it shows the saved expenses.
     */
    private fun expenseSummary() {
        driver.waitForPage(MyBusinessFragment::class.java)
        driver.click(R.id.btnRecordExpense)
        driver.waitForPage(ExpensesSummaryFragment::class.java)
    }

    /**
     * Enrols one staff member in the first staff position with a contracted salary of 5000. The
     * callback is ignored, so nothing here waits for the enrolment to finish.
     */
    private fun enrolStaff() = DataFacade(driver.activity).staffRepository.enrolStaff(
        Staff(first_name = "Nomsa", last_name = "Khumalo", role_type_id = DataManager.staffPositionList.first().id, contracted_salary = 5000), school) {}

    @Test
    fun salaryExpensePerStaffMemberReachesTheExpenseSummary() {
        business()
        enrolStaff()
        openExpense(1)
        driver.waitForPage(RecordSalaryExpenseFragment::class.java)
        // The staff row is found by the full name shown, not by its position in the list.
        val staff = row(R.id.rvList, R.id.tv_staff_name, "Nomsa Khumalo")
        staff.findViewById<EditText>(R.id.txtPaidAmt).setText("4000")
        driver.click(R.id.btnNext)
        confirmAndClose()
        expenseSummary()
        // Unlike the income summary, expense totals are whole rands with no decimal part.
        assertEquals("R4000", driver.text(R.id.tv_expense_actual))
        // The salary line is searched among all visible texts, and the full list is the failure
        // message.
        assertTrue(driver.texts().toString(), driver.texts().contains("Salary R4000"))
    }

    @Test
    fun otherExpensesAndLoanRepaymentReachTheExpenseSummary() {
        business()
        // Other expenses are recorded first, then the loan repayment, so the summary total is 800
        // + 500 = 1300.
        openExpense(3)
        driver.waitForPage(RecordOtherExpenseFragment::class.java)
        row(R.id.rvList, R.id.tvExpenseType, "Food").findViewById<EditText>(R.id.txtPaidAmt).setText("800")
        driver.click(R.id.btnNext)
        confirmAndClose()

        driver.waitForPage(MyBusinessFragment::class.java)
        openExpense(2)
        driver.waitForPage(RecordLoanExpenseFragment::class.java)
        assertEquals("Franchise Fee / Loan Repayment", driver.text(R.id.tvTitle))
        driver.type(R.id.txtReceivedAmt, "500")
        driver.click(R.id.btnNext)
        confirmAndClose()

        expenseSummary()
        assertEquals("R1300", driver.text(R.id.tv_expense_actual))
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("Food R800", "Franchise Fee / Loan Repayment R500")))
    }

    @Test
    fun incomeStatementShowsTheMonthsSummaryAndItsTransactionList() {
        business()
        val learner = enrolLearner()
        val schools = DataFacade(driver.activity).schoolRepository
        // Records straight through the repository, skipping the recording pages: a 450 fee for the
        // learner, a 1000 subsidy and a 300 food expense, all dated today.
        schools.recordIncomeFees(school, listOf(SchoolIncome(learner_id = learner.id, fee_received = 450, fee_received_on = Utils.today()))) {}
        schools.recordIncomePlus(school, listOf(OtherIncome("Subsidy", 1000, Utils.today(), "DSD"))) {}
        schools.recordExpensePlus(school, listOf(OtherExpense(expense_name = "Food", expense_paid = 300, expense_paid_on = Utils.today()))) {}

        driver.click(R.id.btnViewIncomeStatement)
        driver.waitForPage(IncomeStatementFragment::class.java)
        // Calendar.MONTH counts from zero, so one is added. In May, MONTH is 4 and the month tile
        // is tvMonth5.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        // The tile id is looked up by name at run time because the month depends on today's date.
        driver.click(driver.activity.resources.getIdentifier("tvMonth$month", "id", driver.activity.packageName))
        driver.waitForPage(IncomeStatementSummaryFragment::class.java)
        // Actual income is 450 fees + 1000 subsidy = 1450.
        assertEquals("R1450", driver.text(R.id.tvIncomeActual))
        assertEquals("R300", driver.text(R.id.tvExpenseActual))
        assertEquals("Fees R450.0", driver.text(R.id.tv_income_fee))

        driver.click(R.id.btnBack)
        driver.waitForPage(IncomeStatementFragment::class.java)
        driver.click(R.id.tvViewYearToDateStatement)
        driver.waitForPage(IncomeStatementDetailFragment::class.java)
        assertEquals("R450", driver.text(R.id.tvTotalFeeIncome))
        assertEquals("R1000", driver.text(R.id.tvTotalSubsidyIncome))
        assertEquals("R1450", driver.text(R.id.tvTotal))
        assertTrue(driver.texts().toString(), driver.texts().any { it.contains("Lerato") })
        // On the expense tab, tvTotal now holds the expense total of 300, not the 1450 income.
        driver.click(R.id.tvExpenseStatement)
        assertEquals("R300", driver.text(R.id.tvTotal_food_Expense))
        assertEquals("R300", driver.text(R.id.tvTotal))
    }

    @Test
    fun subsidyRecordedOfflineIsKeptInLocalDbAndShownInTheSummary() {
        business()
        // Visits the income summary once while still online, and only then turns the network off.
        driver.click(R.id.btnRecordIncome)
        driver.waitForPage(IncomeSummaryFragment::class.java)
        driver.click(R.id.btnBack)
        driver.waitForPage(MyBusinessFragment::class.java)
        driver.network(false)
        openIncome(2)
        driver.waitForPage(RecordSubsidyFragment::class.java)
        driver.view<RadioButton>(R.id.rbSourceDsd).isChecked = true
        driver.type(R.id.txtReceivedAmt, "700")
        driver.click(R.id.btnNext)
        confirmAndClose()
        // Reads the 700 straight from the local BusinessData store before checking that the
        // summary shows it.
        assertEquals(listOf(700), BusinessData(driver.activity).getActualIncomeOther(school).map { it.income_received })
        incomeSummary()
        assertEquals("Subsidy R700.0", driver.text(R.id.tv_income_subsidy))
    }

    @Test
    fun otherExpenseRecordedOfflineIsKeptInLocalDbAndShownInTheSummary() {
        business()
        // Visits the expense summary once while still online, and only then turns the network off.
        driver.click(R.id.btnRecordExpense)
        driver.waitForPage(ExpensesSummaryFragment::class.java)
        driver.click(R.id.btnBack)
        driver.waitForPage(MyBusinessFragment::class.java)
        driver.network(false)
        openExpense(3)
        driver.waitForPage(RecordOtherExpenseFragment::class.java)
        row(R.id.rvList, R.id.tvExpenseType, "Food").findViewById<EditText>(R.id.txtPaidAmt).setText("250")
        driver.click(R.id.btnNext)
        confirmAndClose()
        // Reads the 250 straight from the local BusinessData store before checking the summary.
        assertEquals(listOf(250), BusinessData(driver.activity).getActualExpenseOther(school).map { it.expense_paid })
        expenseSummary()
        assertTrue(driver.texts().toString(), driver.texts().contains("Food R250"))
    }

    @Test
    fun annualTargetsStayClosedWhenNoTargetsPeriodContainsToday() {
        business()
        // Removes every calendar event of the annual-targets type, so no targets window covers
        // today.
        DataManager.calendarEventsList = DataManager.calendarEventsList.filter { it.event_type_id != SchoolEvent.MANAGE_ANNUAL_TARGETS_PERIOD.apply() }
        driver.click(R.id.btnManageTargets)
        driver.waitForPage(SelectActionFragment::class.java)
        driver.click(R.id.btnInputAnnualTargets)
        val schedule = ShadowDialog.getShownDialogs().first { it.findViewById<TextView>(R.id.tv_schedule_open) != null }
        assertEquals("Manage Annual Target Window now closed", schedule.findViewById<TextView>(R.id.tv_schedule_open).text.toString())
        driver.idle()
        // After idling, the app is still on the action page: the annual input page never opened.
        assertTrue(driver.page is SelectActionFragment)
    }
}
