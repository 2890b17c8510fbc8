/*
 * Drives the curriculum pages and the My Tools link buttons under Robolectric through an
 * AppDriver. Each link test opens the tools page, taps a tool and a button, and takes the next
 * ACTION_VIEW intent the app started to learn what it opened. The curriculum test walks from
 * search through a subject to its preparation page. It checks the PDF and course intents, then
 * marks the subject complete and reads the stored status back through the school repository.
 * Another test checks the offline message and an ECD code that starts with 1.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CurriculumInfo

/** The curriculum and the My Tools links. */
@RunWith(RobolectricTestRunner::class)
class MyToolsJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own driver, which is stopped
     * after it.
     */
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    /**
     * Takes started activities from the shadow application until one has ACTION_VIEW and returns
     * it. nextStartedActivity removes each intent it returns, so other intents started in between
     * are dropped.
     */
    private fun nextViewIntent(): Intent = driver.waitFor("a view intent") {
        shadowOf(driver.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
    }

    /**
     * Opens the tools page from the navigation drawer item, unlike the home tile used in the first
     * test.
     */
    private fun openTools() {
        driver.click(R.id.nav_mycommunications)
        driver.waitForPage(MyToolsFragment::class.java)
    }

    /** The curriculum of school 1 as the backend now holds it, read through the app's own repository. */
    private fun storedCurriculum(): List<CurriculumInfo> {
        // Fills list from the repository callback; list!! throws if the callback has not run by
        // the time the method returns.
        var list: List<CurriculumInfo>? = null
        DataFacade(driver.activity).schoolRepository.getCurriculum(1, 0) { list = it }
        return list!!
    }

    @Test
    fun curriculumWeeksSubjectsPreparationPdfAndMarkingComplete() {
        driver.home()
        driver.click(R.id.mycommunications)
        driver.waitForPage(MyToolsFragment::class.java)
        driver.click(R.id.btnCurriculum)
        driver.waitForPage(MyCurriculumStep1::class.java)
        driver.click(R.id.btnSearch)
        driver.waitForPage(MyCurriculumStep2::class.java)
        driver.waitFor("the subjects") { driver.texts().takeIf { "Music and movement" in it && "Colours" in it } }

        // The first result row is the subject whose preparation text is checked next.
        driver.clickRow(R.id.rvResult, 0)
        driver.waitForPage(MyCurriculumStep3::class.java)
        driver.waitFor("the preparation") { driver.text(R.id.prep_details).takeIf { it == "Bring a drum and shakers." } }
        assertEquals("SUBJECT      Music and movement", driver.text(R.id.subject_text))

        driver.click(R.id.btnDownload)
        val pdf = nextViewIntent().data.toString()
        assertTrue(pdf, pdf.endsWith("/files/lesson-201.pdf"))
        driver.click(R.id.btnViewCourse)
        assertEquals("https://app.example/resources/201", nextViewIntent().data.toString())

        // Complete returns to the subject list, which then shows Done. The stored curriculum entry
        // C-201 now has status "1".
        driver.click(R.id.btnComplete)
        driver.waitForPage(MyCurriculumStep2::class.java)
        driver.waitFor("the subject marked done") { driver.texts().takeIf { "Done" in it } }
        assertEquals("1", storedCurriculum().first { it.id == "C-201" }.status)
    }

    @Test
    fun curriculumSaysOnlineOnlyOfflineAndIsDisabledForAnEcdCodeStartingWith1() {
        driver.home()
        driver.network(false)
        openTools()
        driver.click(R.id.btnCurriculum)
        driver.waitForPage(MyCurriculumStep1::class.java)
        driver.click(R.id.btnSearch)
        // Offline, the search shows a no-internet dialog and the app stays on step 1.
        driver.waitFor("the online-only message") { driver.dialog()?.takeIf { "No internet connection" in driver.texts() } }
        assertTrue(driver.page is MyCurriculumStep1)
        driver.network(true)

        // Saves school 1 with an ECD code that starts with 1. The school is then switched and
        // chosen again, and after that the curriculum button leaves the app on the tools page.
        val school = DataManager.schoolInstance.copy(ecd_code = "1ECD-0001")
        DataFacade(driver.activity).schoolRepository.saveSchool(1, school) {}
        driver.click(R.id.nav_switch_schools)
        driver.next()
        driver.clickRow(R.id.rv_schools_list, 0)
        driver.next()
        openTools()
        driver.click(R.id.btnCurriculum)
        assertTrue(driver.page is MyToolsFragment)
    }

    @Test
    fun resourceCentreReadingTrainingAndReportingOpenTheirLinks() {
        driver.home()
        // Opens the tools page afresh for each link, taps the tool, waits for its page, taps the
        // button and returns the viewed URI as text.
        fun link(tool: Int, page: Class<out androidx.fragment.app.Fragment>, button: Int): String {
            openTools()
            driver.click(tool)
            driver.waitForPage(page)
            driver.click(button)
            return nextViewIntent().data.toString()
        }
        assertEquals("https://portal.example/nest/nest-resource-categories", link(R.id.btnResources, NestFragment::class.java, R.id.Go_to_Resource_Center))
        assertEquals("https://bookdash.org/books/", link(R.id.btnReading, ReadingFragment::class.java, R.id.Go_to_Resource_Center))
        assertEquals("https://nalibali.org/", link(R.id.btnReading, ReadingFragment::class.java, R.id.go_to_nalibali))
        assertEquals("https://academy.example", link(R.id.btnTraining, TrainingFragment::class.java, R.id.Go_to_Resource_Center))
        assertEquals("https://portal.example/nest/reports", link(R.id.btnReporting, ReportingFragment::class.java, R.id.Go_to_Resource_Center))
    }
}
