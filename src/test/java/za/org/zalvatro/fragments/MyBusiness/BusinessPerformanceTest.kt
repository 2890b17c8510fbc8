/*
 * Drives the MyBusiness screens under Robolectric to check the monthly performance page, its
 * drill-downs, the year-to-date statement and the 5-star rating. The monthly tests first store
 * this month's records with recordTheMonth through the app's repositories. They then go from home
 * with business() and the open helper, and wait on loaded() before reading any figure. Every
 * expected amount in those tests follows from the amounts seeded there. The 5-star tests only read
 * what the stub backend serves. businessOn rewrites the backend's seed for one test and points the
 * backend at the rewritten copy through a system property before home is reached.
 */
package za.org.zalvatro.fragments.MyBusiness

import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Calendar
import lecho.lib.hellocharts.view.PieChartView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffPosition
import za.org.zalvatro.data.models.TargetExpense
import za.org.zalvatro.data.models.TargetIncome
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.BusinessSustainabilityFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.ChildDevelopmentFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.ComplianceGrowStandardsFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.DevelopmentalScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.FeesCollectionScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.FranchiseMeetingsAttendanceFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.FranchiseeScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.LivingGrowValuesFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.LoanPaymentScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.PrincipalSalaryScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.ProgrammeImplementScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.QualityTeachingFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.SchoolCapacityScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.TeacherChildRatioFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.TeacherCompetencyScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.TeacherPrincipalScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.TeacherSalaryScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.TeacherTrainingScoreFragment
import za.org.zalvatro.fragments.MyBusiness.View5StarPerformance.ViewPerformanceFragment as FiveStarFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.EnrolledLearnersFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.TotalExpensesFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.TotalIncomeFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.ViewLearnerArrearsListFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.ViewPerformanceFragment as MonthPickerFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.ViewPerformanceStep1Fragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.YTDMonthlyPerformanceFragment
import za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance.YTDSFragment

/** MyBusiness performance — monthly performance and its drill-downs, year to date, 5-star rating. */
@RunWith(RobolectricTestRunner::class)
class BusinessPerformanceTest {
    private val driver = AppDriver()
    /**
     * Every record is written under school 1 and every page is read for it.
     */
    private val schoolId = 1
    /**
     * Calendar months start at 0, so adding 1 gives the 1 to 12 number used in view ids such as
     * tvMonth1 and in the targets.
     */
    private val month = Calendar.getInstance().get(Calendar.MONTH) + 1
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    @After
    fun stop() = driver.stop()

    /**
     * This month's records, stored through the app's repositories: three learners (standard fee,
     * non-standard fee, non-paying) with R650 of fees paid (R100 in arrears), R1000 subsidy, R250
     * other income, a R4000 teacher salary, R300 food; targets R2250 income and R4900 expense.
     */
    private fun recordTheMonth() {
        val facade = DataFacade(driver.activity)
        // Each triple is name, age group id and enrolled fee. The fee of 0 makes Ayanda the
        // learner who pays nothing.
        val learners = listOf(Triple("Lerato", 2, 450), Triple("Sipho", 3, 300), Triple("Ayanda", 4, 0)).map { (name, ageGroup, fee) ->
            var saved: Learner? = null
            facade.learnerRepository.enrolLearner(Learner(first_name = name, last_name = "Dlamini", date_of_birth = "05-Mar-2022",
                enrolled_fees = fee, age_group_info = AgeGroupInfo(id = ageGroup), class_info = ClassInfo(id = "101")), schoolId) { saved = it }
            // saved is read right after the call, so the repository's callback must have run
            // before enrolLearner returns.
            saved!!
        }
        val school = facade.schoolRepository
        // Fees: 450 in full for Lerato and 200 of Sipho's 300, leaving 100 in arrears, so 650 paid
        // in all.
        school.recordIncomeFees(schoolId, listOf(SchoolIncome(learner_id = learners[0].id, fee_received = 450, fee_received_on = Utils.today()),
            SchoolIncome(learner_id = learners[1].id, fee_received = 200, fee_received_on = Utils.today()))) {}
        // Income is 650 fees + 1000 subsidy + 250 other = 1900.
        school.recordIncomePlus(schoolId, listOf(OtherIncome("Subsidy", 1000, Utils.today()), OtherIncome("Donation", 250, Utils.today()))) {}
        var teacher: Staff? = null
        facade.staffRepository.enrolStaff(Staff(first_name = "Nomsa", last_name = "Khumalo", role_type = StaffPosition(id = 2, name = "Teacher")), schoolId) { teacher = it }
        // Expenses are 4000 salary + 300 food = 4300.
        school.recordExpenseSalary(schoolId, listOf(SchoolExpense(staff_id = teacher!!.id, salary_paid = 4000f, salary_paid_on = Utils.today()))) {}
        school.recordExpensePlus(schoolId, listOf(OtherExpense("Food", 300, Utils.today()))) {}
        // Income targets are fees 450 + 500 = 950, subsidy 1200 and other 100, which is 2250.
        // Expense targets are salary 4500 and food 400, which is 4900.
        school.saveTargets(schoolId, year, month, Targets(
            mutableListOf(TargetIncome(month, year, 450, "Fees", schoolId, ageGroupId = 2), TargetIncome(month, year, 500, "Fees", schoolId, ageGroupId = 3),
                TargetIncome(month, year, 1200, "Subsidy", schoolId), TargetIncome(month, year, 100, "Other", schoolId)),
            mutableListOf(TargetExpense(month, year, 4500, "Salary", schoolId), TargetExpense(month, year, 400, "Food", schoolId)))) {}
    }

    /**
     * Looks up a view id by its resource name, for ids built from a month number or category
     * number at run time.
     */
    private fun id(name: String) = driver.app.resources.getIdentifier(name, "id", driver.app.packageName)
    /**
     * Clicks the view, then waits for a page of the given class and returns it.
     */
    private fun <T : Fragment> open(button: Int, page: Class<T>): T { driver.click(button); return driver.waitForPage(page) }
    /**
     * Polls until the view's text equals expected. The wait's description names the view by its
     * resource entry.
     */
    private fun waitText(id: Int, expected: String) = driver.waitFor("$expected in ${driver.app.resources.getResourceEntryName(id)}") { driver.text(id).takeIf { it == expected } }
    /**
     * Finds the pie chart by tag inside the page's own views and returns its centre text.
     */
    private fun chart(page: Fragment, tag: String) = page.requireView().findViewWithTag<PieChartView>(tag).pieChartData.centerText1
    private fun label(page: Fragment, tag: String) = page.requireView().findViewWithTag<TextView>(tag).text.toString()

    /**
     * Every test starts here: home, then the MyBusiness tile, then waiting for the business page.
     */
    private fun business() {
        driver.home()
        driver.click(R.id.llMyBusiness)
        driver.waitForPage(MyBusinessFragment::class.java)
    }

    /** From HomeScreen's business tile to this month's performance page, with its figures loaded. */
    private fun thisMonthsPerformance(): ViewPerformanceStep1Fragment {
        open(R.id.btnViewPerformence, MonthPickerFragment::class.java)
        val page = open(id("tvMonth$month"), ViewPerformanceStep1Fragment::class.java)
        // The figures are waited for here, so callers can assert on them straight away.
        loaded()
        return page
    }

    /** Both of the performance page's fetches have shown their figures. */
    private fun loaded() {
        // 3 is the three learners from recordTheMonth, and R1900 is 650 + 1000 + 250.
        waitText(R.id.tv_learner_Actual, "3")
        waitText(R.id.tv_Actual_Income, "R1900")
    }

    @Test
    fun monthlyPerformanceShowsActualAgainstTargetFromTheMonthsRecords() {
        business()
        recordTheMonth()
        thisMonthsPerformance()
        assertEquals("R1900", driver.text(R.id.tv_Actual_Income))
        assertEquals("R2250", driver.text(R.id.tv_target_Income))
        assertEquals("R4300", driver.text(R.id.tv_Actual_Expense))
        assertEquals("R4900", driver.text(R.id.tv_Target_Expense))
        // 1900 income − 4300 expense = −2400, shown as Loss with the size of the loss as R 2400.
        assertEquals("Loss", driver.text(R.id.tv_profit_text))
        assertEquals("R 2400", driver.text(R.id.tv_profit_value))
        assertEquals("40", driver.text(R.id.tv_learner_capacity))
        // The fee target R950 is the two age group fee targets, 450 + 500. The 100 other target is
        // not part of it.
        assertEquals(listOf("R650", "R950", "R1000", "R1200"), listOf(R.id.tv_Income_Actual_fees, R.id.tv_Income_Target_fees,
            R.id.tv_Income_Actual_Subsidy, R.id.tv_Income_Target_Subsidy).map(driver::text))
        assertEquals("R4000", driver.text(R.id.tv_Expense_Actual_Salaries))
    }

    @Test
    fun monthlyPerformanceOfflineShowsTheFiguresLastFetched() {
        business()
        recordTheMonth()
        thisMonthsPerformance()
        // Leaving and reopening the month with the network off must still show the figures fetched
        // online, including the R4900 expense target.
        driver.back()
        driver.waitForPage(MonthPickerFragment::class.java)
        driver.network(false)
        open(id("tvMonth$month"), ViewPerformanceStep1Fragment::class.java)
        loaded()
        assertEquals("R4900", driver.text(R.id.tv_Target_Expense))
    }

    @Test
    fun drillDownsShowEnrolledLearnersIncomeWithArrearsAndExpenses() {
        business()
        recordTheMonth()
        thisMonthsPerformance()

        open(R.id.tvEnrolledLearners, EnrolledLearnersFragment::class.java)
        // One learner of each kind: Lerato on the standard fee, Sipho on a non-standard fee and
        // Ayanda paying nothing.
        assertEquals(listOf("3", "40", "1", "1", "1"), listOf(R.id.tv_Actual_Enrolled_Learner, R.id.tv_Capacity_Enrolled_Learner,
            R.id.tv_Learner_Standar_Paying_fees, R.id.tv_Learner_NonStansder_Paying_fees, R.id.tv_Learner_Non_Paying_fees).map(driver::text))
        driver.clickRow(R.id.rv_Standar_Rate_School_Fee_list, 0)
        // R500 matches the age group 3 fee target and R300 matches Sipho's enrolled fee in that
        // group.
        assertTrue(driver.texts().containsAll(listOf("3-4 years", "R500", "R300")))
        driver.back()

        // After back, the page is waited for and its figures reloaded before the next drill-down
        // is clicked.
        driver.waitForPage(ViewPerformanceStep1Fragment::class.java)
        loaded()
        open(R.id.tvTotalIncome, TotalIncomeFragment::class.java)
        // R100 arrears is Sipho's 300 fee less the 200 received.
        waitText(R.id.tv_Arears_Fees, "R100")
        assertEquals(listOf("R1900", "R2250", "R617", "R420", "R750"), listOf(R.id.tv_Actual_Income, R.id.tv_Target_Income,
            R.id.tv_average_Fee, R.id.tv_Breakeven_Fee, R.id.tv_Unrealised_Fees).map(driver::text))
        // Row 1 pairs Sipho's R200 received with the R500 target of his age group.
        driver.clickRow(R.id.rv_School_Fee_list, 1)
        assertTrue(driver.texts().containsAll(listOf("3-4 years", "R200", "R500")))
        open(R.id.tv_showArrearFees, ViewLearnerArrearsListFragment::class.java)
        driver.clickRow(R.id.rvList, 0)
        // Only Sipho owes anything, so the first arrears row is his R100.
        assertTrue(driver.texts().containsAll(listOf("Sipho Dlamini", "R100")))
        driver.back()
        driver.waitForPage(TotalIncomeFragment::class.java)
        waitText(R.id.tv_Arears_Fees, "R100")
        driver.back()

        driver.waitForPage(ViewPerformanceStep1Fragment::class.java)
        loaded()
        open(R.id.tvTotalExpenses, TotalExpensesFragment::class.java)
        assertEquals(listOf("R4300", "R4900", "%16"), listOf(R.id.tv_Actual_expense, R.id.tv_Target_expense, R.id.tv_Foodpercentage).map(driver::text))
        driver.clickRow(R.id.rv_monthly_expenses_list, 0)
        // The text list is given as the failure message, so a failed check shows what the screen
        // held.
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("Teacher", "R4000")))
    }

    @Test
    fun yearToDateShowsEachMonthAndOneMonthsDetail() {
        business()
        recordTheMonth()
        open(R.id.btnViewPerformence, MonthPickerFragment::class.java)
        open(R.id.tvViewYearToDateStatement, YTDSFragment::class.java)
        // The year-to-date columns are found by id name plus month number, and their amounts have
        // no R prefix.
        waitText(id("tvActualIncome$month"), "1900")
        // This month's column holds the same totals as the monthly page: 2250 target income, 4300
        // and 4900 expenses.
        assertEquals(listOf("2250", "4300", "4900"), listOf("tvTargetIncome", "tvActualExpense", "tvTargetExpense").map { driver.text(id("$it$month")) })
        // The year's loss equals this month's, 1900 − 4300.
        assertEquals("Loss : R -2400", driver.text(R.id.tv_ProfitLoss))
        // Month 1 is only a different, empty month when the current month is later than January.
        // In January it is this month, so the check is skipped.
        if (month > 1) assertEquals("0", driver.text(id("tvActualIncome1")))

        open(id("btndetails$month"), YTDMonthlyPerformanceFragment::class.java)
        // The month detail splits the R1900 into R650 fees, R1000 subsidy and R250 other income.
        assertEquals(listOf("R650", "R1000", "R250", "R1900"), listOf(R.id.tvTotalFeeIncome, R.id.tvTotalSubsidyIncome,
            R.id.tvTotalOtherIncome, R.id.tvTotal).map(driver::text))
    }

    @Test
    fun fiveStarRatingShowsTheCategoriesTheBackendRates() {
        business()
        val summary = open(R.id.btnView5starPerformence, FiveStarFragment::class.java)
        // 75%, four stars and every chart value below come from the ratings the backend serves.
        // Nothing this test stores affects them.
        waitText(R.id.tvPercentage, "75%")
        assertEquals(4f, driver.view<RatingBar>(R.id.ratingBar).rating)
        // Charts are found by the tag chart_ followed by a category number. Here five of them are
        // read from the summary page.
        assertEquals(listOf("80%", "70%", "72%", "65%", "90%"), listOf(1, 10, 13, 19, 23).map { chart(summary, "chart_$it") })
        assertEquals("Living the GROW Values", label(summary, "tv_label_23"))

        val quality = open(R.id.btnDetails1, QualityTeachingFragment::class.java)
        assertEquals(listOf("85%", "78%", "70%", "82%"), listOf(2, 3, 4, 5).map { chart(quality, "chart_$it") })
        // Score pages open from the quality page by btnDetails1 to 4, and back returns to the
        // quality page each time.
        open(R.id.btnDetails1, TeacherChildRatioFragment::class.java).let {
            assertEquals("85%", chart(it, "chart_2")); assertEquals("1 teacher to 15 children", label(it, "textView_2"))
        }
        driver.back()
        open(R.id.btnDetails2, TeacherPrincipalScoreFragment::class.java).let {
            assertEquals("78%", chart(it, "chart_3")); assertEquals("Principal rated 2 teachers", label(it, "tvInfo_3"))
        }
        driver.back()
        open(R.id.btnDetails3, TeacherTrainingScoreFragment::class.java).let {
            assertEquals("70%", chart(it, "chart_4")); assertEquals("7 of 10 courses attended", label(it, "tv_label_4"))
            driver.clickRow(R.id.rvTeacherList, 0); assertTrue("Thandi Teacher" in driver.texts())
        }
        driver.back()
        open(R.id.btnDetails4, TeacherCompetencyScoreFragment::class.java).let {
            assertEquals("82%", chart(it, "chart_5")); assertEquals("Average of teacher assessments", label(it, "tv_label_5"))
            driver.clickRow(R.id.rvTeacherList, 0); assertTrue("Thandi Teacher" in driver.texts())
        }
        driver.back()
        // The second back leaves the quality page for the summary, so the child development
        // details can be opened from there.
        driver.back()

        driver.waitForPage(FiveStarFragment::class.java)
        val child = open(R.id.btnDetails2, ChildDevelopmentFragment::class.java)
        assertEquals(listOf("68%", "74%"), listOf(11, 12).map { chart(child, "chart_$it") })
        open(R.id.btnDetails1, ProgrammeImplementScoreFragment::class.java).let {
            assertEquals("68%", chart(it, "chart_11")); assertEquals("Programme followed on 68% of days", label(it, "tvDescription_11"))
            driver.clickRow(R.id.rvTeacherList, 0); assertTrue("Thandi Teacher" in driver.texts())
        }
        driver.back()
        open(R.id.btnDetails2, DevelopmentalScoreFragment::class.java).let {
            assertEquals("74%", chart(it, "chart_12")); assertEquals("74% of learners on track", label(it, "tvInfo_12"))
            driver.clickRow(R.id.rvDevelopmentAreaList, 0); assertTrue("Classroom Management" in driver.texts())
        }
    }

    @Test
    fun fiveStarDetailScreensOfBusinessComplianceAndValuesShowTheirRatings() {
        business()
        open(R.id.btnView5starPerformence, FiveStarFragment::class.java)
        waitText(R.id.tvPercentage, "75%")

        val business = open(R.id.btnDetails3, BusinessSustainabilityFragment::class.java)
        assertEquals(listOf("75%", "70%", "100%", "60%", "55%"), listOf(14, 15, 16, 17, 18).map { chart(business, "chart_$it") })
        open(R.id.btnDetails1, SchoolCapacityScoreFragment::class.java).let {
            assertEquals("75%", chart(it, "chart_14")); assertEquals("30 of 40 places filled", label(it, "tv_label_14"))
            // Opening the first monthly row lists the months March, April and May of the current
            // year.
            driver.clickRow(R.id.rvMonthlyList, 0); assertTrue(driver.texts().containsAll(listOf("Mar-$year", "Apr-$year", "May-$year")))
        }
        driver.back()
        open(R.id.btnDetails2, FeesCollectionScoreFragment::class.java).let {
            assertEquals("70%", chart(it, "chart_15")); assertEquals("70% of fees collected", label(it, "tv_label_15"))
        }
        driver.back()
        open(R.id.btnDetails3, LoanPaymentScoreFragment::class.java).let {
            assertEquals("100%", chart(it, "chart_16")); assertEquals("Repayments up to date", label(it, "tv_label_16"))
        }
        driver.back()
        open(R.id.btnDetails4, TeacherSalaryScoreFragment::class.java).let {
            assertEquals("60%", chart(it, "chart_17")); assertEquals("Teacher Salary", label(it, "tvDescription_17"))
            driver.clickRow(R.id.rvTeacherList, 0); assertTrue("Thandi Teacher" in driver.texts())
        }
        driver.back()
        open(R.id.btnDetails5, PrincipalSalaryScoreFragment::class.java).let {
            assertEquals("55%", chart(it, "chart_18")); assertEquals("Principal paid 55% of contracted salary", label(it, "tvDescription_18"))
            // No assertion: this only checks that opening a monthly row does not fail.
            driver.clickRow(R.id.rvMonthlyList, 0)
        }
        driver.back()
        driver.back()

        driver.waitForPage(FiveStarFragment::class.java)
        val compliance = open(R.id.btnDetails4, ComplianceGrowStandardsFragment::class.java)
        assertEquals("65%", chart(compliance, "chart_22"))
        assertEquals("Franchise Meetings Attendance", label(compliance, "textView_22"))
        open(R.id.btnDetails1, FranchiseMeetingsAttendanceFragment::class.java).let {
            assertEquals("65%", chart(it, "chart_22"))
            // Row 1 is opened, and both meeting names must be on screen afterwards.
            driver.clickRow(R.id.rvMeetingList, 1); assertTrue(driver.texts().containsAll(listOf("Monthly franchise meeting", "Quarterly planning meeting")))
        }
        driver.back()
        driver.back()

        driver.waitForPage(FiveStarFragment::class.java)
        val values = open(R.id.btnDetails5, LivingGrowValuesFragment::class.java)
        assertEquals("90%", chart(values, "chart_24"))
        open(R.id.btnDetails1, FranchiseeScoreFragment::class.java).let {
            assertEquals("90%", chart(it, "chart_24")); assertEquals("Franchisee Score", label(it, "textView_24"))
        }
    }

    /** As [business], with the backend serving the seed as [change] rewrites it. */
    private fun businessOn(change: (String) -> String) {
        // The rewrite goes into a temp file, so stubs/server/seed.json itself stays as it is for
        // other tests.
        val seed = java.io.File.createTempFile("seed", ".json")
        seed.writeText(change(java.io.File("stubs/server/seed.json").readText()))
        // The property must be set before business() reaches home. It is cleared in finally, so
        // later tests get the normal seed even if navigation fails.
        System.setProperty("backend.seed", seed.path)
        try {
            business()
        } finally {
            System.clearProperty("backend.seed")
        }
    }

    @Test
    fun fiveStarRatingOfASchoolNotYetRatedShowsZero() {
        // Replaces the whole ratings array with an empty one. The lazy match runs from the key to
        // the first line that holds two spaces and a closing bracket, and (?s) lets it cross
        // lines.
        businessOn { Regex("""(?s)"ratings": \[.*?\n  \]""").replace(it, "\"ratings\": []") }
        open(R.id.btnView5starPerformence, FiveStarFragment::class.java)
        // With no ratings, the percentage reads 0% and the rating bar shows 0 stars.
        waitText(R.id.tvPercentage, "0%")
        assertEquals(0f, driver.view<RatingBar>(R.id.ratingBar).rating)
    }

    @Test
    fun franchiseMeetingWithAStatusThatHasNoColourIsListed() {
        // Every Absent status becomes Excused, which the test name describes as a status with no
        // colour. The meeting list must still show both meetings.
        businessOn { it.replace("\"status\": \"Absent\"", "\"status\": \"Excused\"") }
        open(R.id.btnView5starPerformence, FiveStarFragment::class.java)
        waitText(R.id.tvPercentage, "75%")
        open(R.id.btnDetails4, ComplianceGrowStandardsFragment::class.java)
        open(R.id.btnDetails1, FranchiseMeetingsAttendanceFragment::class.java)
        driver.clickRow(R.id.rvMeetingList, 1)
        assertTrue(driver.texts().containsAll(listOf("Monthly franchise meeting", "Quarterly planning meeting")))
    }

    @Test
    fun averageFeeOfAMonthWithoutLearnersIsZero() {
        business()
        // Only a subsidy target is saved for this month, and no learners or fees are recorded.
        DataFacade(driver.activity).schoolRepository.saveTargets(schoolId, year, month,
            Targets(mutableListOf(TargetIncome(month, year, 1200, "Subsidy", schoolId)), mutableListOf())) {}
        open(R.id.btnViewPerformence, MonthPickerFragment::class.java)
        open(id("tvMonth$month"), ViewPerformanceStep1Fragment::class.java)
        // The learner count of 0 confirms the month has no learners before the income page is
        // opened.
        waitText(R.id.tv_learner_Actual, "0")
        open(R.id.tvTotalIncome, TotalIncomeFragment::class.java)
        waitText(R.id.tv_Arears_Fees, "R0")
        // With no learners, the average fee must read R0.
        assertEquals("R0", driver.text(R.id.tv_average_Fee))
    }
}
