/*
 * Drives the learner-assessment pages under Robolectric through an AppDriver. Tests seed learners,
 * answers and comments through the learner and assessment repositories. They then walk through
 * prepare, preview, run (by area or one learner at a time), progress, results, last assessment and
 * PDF download, checking page texts and the responses the repository returns. The helpers at the
 * end share the navigation: openAssessLearner reaches the assess page, openRunByArea and
 * openFirstLearnersQuestions go on to the learner list, and begin opens the ticked learners'
 * question list. The offline tests fetch areas or questions while online, then turn the network
 * off before using the pages.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.MyLearnersFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLastAssessmentStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep2Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep3Fragment

/**
 * Learner assessments, each job from the start through HomeScreen's learners tile → Assess
 * learner, against the backend stand-in. Age group 4 (4-5 years) has questions 401 (Physical
 * Development, area 1) and 402 (Cognitive Development, area 2), and competencies 451 (right/left)
 * and 452 (free text).
 */
@RunWith(RobolectricTestRunner::class)
class LearnerAssessmentJobsTest {
    /**
     * A new driver for each test instance, stopped after each test in stop.
     */
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun prepareAssessmentShowsTheBasketPerAgeGroupAndDonePreparesIt() {
        openAssessLearner()
        driver.click(R.id.btnPrepareAssessment)
        driver.waitForPage(PrepareAssessmentFragment::class.java)
        // The 2-3 basket shows first. The 4-5 basket shows only after its button is pressed, and
        // that also hides the 2-3 layout.
        driver.waitFor("the 2-3 basket") { driver.view<TextView>(R.id.txt_Basket23).text.toString().takeIf { "Stacking cups" in it } }
        driver.click(R.id.btn45Basket)
        driver.waitFor("the 4-5 basket") { driver.view<TextView>(R.id.txt_Basket45).text.toString().takeIf { "Counting blocks" in it && "Crayons and paper" in it } }
        assertEquals(View.GONE, driver.view<View>(R.id.layout23Basket).visibility)

        driver.click(R.id.btnDone)
        // Done goes back only once the school's assessment is prepared on the server.
        driver.waitForPage(AssessLearnerFragment::class.java)

        // Offline, the basket comes from what was stored while online.
        driver.network(false)
        driver.click(R.id.btnPrepareAssessment)
        driver.waitForPage(PrepareAssessmentFragment::class.java)
        driver.waitFor("the stored 2-3 basket") { driver.view<TextView>(R.id.txt_Basket23).text.toString().takeIf { "Picture book" in it } }
    }

    @Test
    fun previewShowsTheQuestionsOfTheChosenAgeGroupAndArea() {
        openAssessLearner()
        driver.click(R.id.btnPreviewAssessment)
        driver.waitForPage(RunAssessmentStep0Fragment::class.java)
        // Preview uses age group 4, whose areas and questions are set out in the class comment.
        selectAgeGroup(4)
        driver.click(R.id.btnNext)
        driver.waitForPage(DevelopmentalAreasFragment::class.java)
        // Rows: the three areas, then Competencies.
        click(driver.row(R.id.rv_development_area_list, 1), R.id.btn_development_area)
        driver.waitForPage(QuestionsListFragment::class.java)
        driver.waitFor("the question list") { driver.view<RecyclerView>(R.id.rv_questions_list).adapter?.takeIf { it.itemCount > 0 } }
        // Area row 1 is Cognitive Development, which holds only question 402.
        assertEquals("Cognitive Development", driver.view<TextView>(R.id.tv_development_area).text.toString())
        assertEquals(listOf("Counts to ten"), questionTexts())

        driver.click(R.id.btnDone) // "Back" in preview
        driver.waitForPage(DevelopmentalAreasFragment::class.java)
        // Row 3 is Competencies. Its list holds both competency questions, 451 and 452, in that
        // order.
        click(driver.row(R.id.rv_development_area_list, 3), R.id.btn_development_area)
        driver.waitForPage(QuestionsListFragment::class.java)
        driver.waitFor("the competency questions") { driver.view<RecyclerView>(R.id.rv_questions_list).adapter?.takeIf { it.itemCount > 0 } }
        assertEquals(listOf("Which hand does the child draw with?", "Writes own name"), questionTexts())
    }

    @Test
    fun runByAreaSavesEachLearnersAnswersAndCommentsPrefilledFromSavedOnes() {
        openAssessLearner()
        val anna = enrol("Anna", "Zulu")
        val ben = enrol("Ben", "Mokoena")
        // Ben already has a saved "Developing" answer to 401 before the run, so his row starts
        // with that choice checked.
        answer(ben, 401 to "Developing")

        openRunByArea()
        // Ticked out of the list's (first-name) order.
        click(driver.row(R.id.rv_learners_list, 1), R.id.chk_learner) // Ben
        click(driver.row(R.id.rv_learners_list, 0), R.id.chk_learner) // Anna
        // With two learners in the list, the footer holding Begin is row 2.
        val question = begin(2)
        // Physical Development has only question 401 for age group 4.
        assertEquals(listOf("Hops on one foot"), questionTexts())

        // Learner rows are looked up inside the first question's row. Anna comes first by first
        // name, whatever order the learners were ticked in.
        val annaRow = driver.row(R.id.rv_learners_list, 0, question)
        val benRow = driver.row(R.id.rv_learners_list, 1, question)
        assertEquals("Anna Zulu", annaRow.findViewById<TextView>(R.id.tv_learner).text.toString())
        assertTrue("Ben's saved answer is prefilled", benRow.findViewById<RadioButton>(R.id.rd_developing).isChecked)
        annaRow.findViewById<RadioButton>(R.id.rd_yes).performClick()
        annaRow.findViewById<EditText>(R.id.tv_comment).setText("Hops well")
        benRow.findViewById<RadioButton>(R.id.rd_no).performClick()
        benRow.findViewById<EditText>(R.id.tv_comment).setText("Loses balance")
        driver.click(R.id.btnDone)
        // Done opens a confirmation dialog with an Another button, and its text names both
        // assessed learners.
        driver.waitFor("the confirmation") { driver.dialog()?.findViewById<View>(R.id.btnAnother) }
        assertTrue(driver.texts().any { "Anna Zulu" in it && "Ben Mokoena" in it })

        // Only Yes and No remain for question 401, so Ben's earlier "Developing" was replaced and
        // not kept beside the new answer.
        val saved = responses(anna, ben)
        assertEquals(setOf(Triple(anna.id, "Yes", "Hops well"), Triple(ben.id, "No", "Loses balance")),
            saved.filter { it.question_id == 401 }.map { Triple(it.learner_id, it.response, it.comment) }.toSet())
    }

    @Test
    fun runByAreaOfflineShowsItsAnswersAgainWhenTheAreaIsReopenedOffline() {
        openAssessLearner()
        enrol("Anna", "Zulu")
        // Fetches the areas and age group 4's questions while online, so the device can run the
        // assessment offline.
        keepAssessmentOnDevice()
        driver.network(false)

        openRunByArea()
        click(driver.row(R.id.rv_learners_list, 0), R.id.chk_learner)
        // With one learner in the list, the footer holding Begin is row 1.
        driver.row(R.id.rv_learners_list, 0, begin(1)).findViewById<RadioButton>(R.id.rd_yes).performClick()
        driver.click(R.id.btnDone)
        driver.waitFor("the confirmation") { driver.dialog()?.findViewById<View>(R.id.btnAnother) }

        // Another returns to the learner list. Ticking the same learner and beginning again must
        // show the offline answer already checked.
        driver.click(R.id.btnAnother)
        driver.waitForPage(LearnersListFragment::class.java)
        click(driver.row(R.id.rv_learners_list, 0), R.id.chk_learner)
        assertTrue("the offline answer is back", driver.row(R.id.rv_learners_list, 0, begin(1)).findViewById<RadioButton>(R.id.rd_yes).isChecked)
    }

    @Test
    fun runOneLearnerAtATimeSavesAnswersAndTheTeachersCommentShownNextTime() {
        openAssessLearner()
        val anna = enrol("Anna", "Zulu")

        openFirstLearnersQuestions()
        driver.waitFor("the first question") { driver.view<TextView>(R.id.tv_question).text.toString().takeIf { it == "Hops on one foot" } }
        // Four questions in all: 401 and 402 from the two areas, then competencies 451 and 452.
        assertEquals("1/4", driver.view<TextView>(R.id.tv_question_counter).text.toString())
        driver.view<RadioButton>(R.id.rd_yes).isChecked = true
        driver.click(R.id.btnNext)
        assertEquals("Counts to ten", driver.view<TextView>(R.id.tv_question).text.toString())
        driver.view<RadioButton>(R.id.rd_developing).isChecked = true
        driver.type(R.id.tv_comment, "Counts to seven")
        driver.click(R.id.btnNext)
        // Competency 451 is answered with the right-hand radio button, and 452 with free text.
        driver.view<RadioButton>(R.id.rd_right).isChecked = true
        driver.click(R.id.btnNext)
        driver.type(R.id.tv_competencies_response, "ANNA")
        // On the last question, the Next button reads Done.
        assertEquals("Done", driver.view<TextView>(R.id.btnNext).text.toString())
        driver.click(R.id.btnNext)

        driver.waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        driver.waitFor("the result rows") { driver.view<RecyclerView>(R.id.rvResult).adapter?.takeIf { it.itemCount > 0 } }
        // The teacher's comment is typed on the last-assessment page and submitted with the
        // answers already saved.
        driver.type(R.id.tv_comment, "A confident learner")
        driver.click(R.id.btnSubmit)
        driver.waitFor("the confirmation") { driver.dialog()?.findViewById<View>(R.id.btnAnother) }

        val saved = responses(anna)
        // Area answers are keyed by question. The typed comment is stored only on 402's response.
        assertEquals(mapOf(401 to "Yes", 402 to "Developing"), saved.associate { it.question_id to it.response })
        assertEquals("Counts to seven", saved.first { it.question_id == 402 }.comment)
        var competencies: List<AssessmentResponse> = emptyList()
        // Competency answers are stored apart from the area answers and are read with their own
        // repository call.
        DataFacade(driver.activity).assessmentRepository.getCompetenciesLearnerAssessmentResponses(4, listOf(anna.id!!)) { competencies = it }
        assertEquals(mapOf(451 to "Right", 452 to "ANNA"), competencies.associate { it.question_id to it.response })

        // Next time: assess another → the same learner → the answers and the comment come back.
        driver.click(R.id.btnAnother)
        driver.waitForPage(LearnersListFragment::class.java)
        click(driver.row(R.id.rv_learners_list, 0), R.id.tv_learner_name)
        driver.waitForPage(QuestionsNavFragment::class.java)
        driver.waitFor("the prefilled answer") { driver.view<RadioButton>(R.id.rd_yes).takeIf { it.isChecked } }
        // Four Next presses step through the four questions and land on the last-assessment page,
        // where the submitted comment comes back.
        driver.click(R.id.btnNext); driver.click(R.id.btnNext); driver.click(R.id.btnNext); driver.click(R.id.btnNext)
        driver.waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        driver.waitFor("the saved comment") { driver.view<EditText>(R.id.tv_comment).text.toString().takeIf { it == "A confident learner" } }
    }

    @Test
    fun progressCountsAssessedInProgressAndNotStartedAndListsThem() {
        openAssessLearner()
        val anna = enrol("Anna", "Zulu")
        val ben = enrol("Ben", "Mokoena")
        enrol("Cara", "Naidoo")
        // Anna has answered both questions (assessed), Ben one of the two (in progress), and Cara
        // none (not started).
        answer(anna, 401 to "Yes", 402 to "No")
        answer(ben, 401 to "Yes")

        driver.click(R.id.btnViewAssessmentProgress)
        driver.waitForPage(ViewAssessmentProgressStep1Fragment::class.java)
        selectAgeGroup(4)
        driver.click(R.id.btnNext)
        driver.waitForPage(ViewAssessmentProgressStep2Fragment::class.java)
        // Counts are padded to two digits: 03 learners in total, and 01 of 03 in each state.
        assertEquals("03", driver.text(R.id.tv_total_learners))
        assertEquals("01/03", driver.text(R.id.tv_total_learners_assessed))
        assertEquals("01/03", driver.text(R.id.tv_total_learners_in_progress))
        assertEquals("01/03", driver.text(R.id.tv_total_learners_not_started))

        driver.click(R.id.layout_total_learners_in_progress)
        driver.waitForPage(ViewAssessmentProgressStep3Fragment::class.java)
        val inProgress = driver.row(R.id.rvList, 0)
        assertEquals("Ben Mokoena", inProgress.findViewById<TextView>(R.id.tv_learner_name).text.toString())
        // Ben answered one of the two area questions.
        assertEquals("1/2 completed", inProgress.findViewById<TextView>(R.id.tv_total_questions).text.toString())

        driver.back()
        driver.waitForPage(ViewAssessmentProgressStep2Fragment::class.java)
        driver.click(R.id.layout_total_learners_not_started)
        driver.waitForPage(ViewAssessmentProgressStep3Fragment::class.java)
        val notStarted = driver.row(R.id.rvList, 0)
        assertEquals("Cara Naidoo", notStarted.findViewById<TextView>(R.id.tv_learner_name).text.toString())
        // A learner who has not started shows "Not started" where a date would be.
        assertEquals("Not started", notStarted.findViewById<TextView>(R.id.tv_assessment_date).text.toString())
    }

    @Test
    fun resultsByAgeGroupAreaQuestionLearnerAndSchoolComeFromTheSavedAnswers() {
        openAssessLearner()
        val anna = enrol("Anna", "Zulu")
        val ben = enrol("Ben", "Mokoena")
        answer(anna, 401 to "Yes", 402 to "Developing")
        answer(ben, 401 to "No", 402 to "Yes")

        driver.click(R.id.btnViewAssessmentResults)
        driver.waitForPage(ViewAssessmentResultsStep1Fragment::class.java)
        selectAgeGroup(4)
        driver.click(R.id.tvNext)
        driver.waitForPage(ViewAssessmentResultsStep3Fragment::class.java)
        // Area 1: Yes + No = 2 of 4 = 50%; area 2: Developing + Yes = 3 of 4 = 75%; overall their mean.
        assertEquals("62%", driver.text(R.id.tv_age_group))
        val physical = driver.row(R.id.rvResult, 0)
        assertEquals("Physical Development", physical.findViewById<TextView>(R.id.tv_development_area).text.toString())
        // Physical Development scores 50%, one Yes and one No, and that is shown as Developing.
        assertEquals("Developing", physical.findViewById<TextView>(R.id.tv_score).text.toString())

        click(physical, R.id.tvView)
        driver.waitForPage(ViewAssessmentResultsStep4Fragment::class.java)
        assertEquals("Physical Development", driver.text(R.id.tv_development_area))
        val byQuestion = driver.row(R.id.rvResult, 0)
        assertEquals("Hops on one foot", byQuestion.findViewById<TextView>(R.id.tv_question).text.toString())
        // Question 401 had one Yes and one No, giving 50%.
        assertEquals("50%", byQuestion.findViewById<TextView>(R.id.tv_score).text.toString())

        driver.click(R.id.tv_note)
        driver.waitForPage(ViewAssessmentResultsStep5Fragment::class.java)
        // On the learner page, each row's tv_question view holds the learner's name and tv_score
        // holds that learner's answer.
        val byLearner = (0..1).map { driver.row(R.id.rvResult, it) }.associate {
            it.findViewById<TextView>(R.id.tv_question).text.toString() to it.findViewById<TextView>(R.id.tv_score).text.toString()
        }
        assertEquals(mapOf("Anna Zulu" to "Yes", "Ben Mokoena" to "No"), byLearner)

        // The whole school: age group 4's row from the same answers.
        driver.back()
        driver.back()
        driver.back()
        driver.waitForPage(ViewAssessmentResultsStep1Fragment::class.java)
        driver.click(R.id.btnSchoolResults)
        driver.waitForPage(ViewAssessmentResultsStep2Fragment::class.java)
        assertEquals("SUNSHINE EDUCARE", driver.text(R.id.tv_schoolname))
        // The age group 4 row is found by its "4-5 years" label among all school rows.
        val group4 = (0 until driver.view<RecyclerView>(R.id.rvResult).adapter!!.itemCount).map { driver.row(R.id.rvResult, it) }
            .first { it.findViewById<TextView>(R.id.tv_development_area).text.toString() == "4-5 years" }
        assertEquals("Developing", group4.findViewById<TextView>(R.id.tv_score).text.toString())
    }

    @Test
    fun offlineAnswersShowTodaysDateInProgressResultsAndTheLastAssessment() {
        openAssessLearner()
        val anna = enrol("Anna", "Zulu")
        keepAssessmentOnDevice()
        driver.network(false)
        answer(anna, 401 to "Yes", 402 to "No") // stored by the device

        driver.click(R.id.btnViewAssessmentProgress)
        driver.waitForPage(ViewAssessmentProgressStep1Fragment::class.java)
        selectAgeGroup(4)
        driver.click(R.id.btnNext)
        driver.waitForPage(ViewAssessmentProgressStep2Fragment::class.java)
        driver.click(R.id.layout_total_learners_assessed)
        driver.waitForPage(ViewAssessmentProgressStep3Fragment::class.java)
        // Answers saved offline carry today's date as their last update.
        assertEquals("Last updated on ${Utils.today()}", driver.row(R.id.rvList, 0).findViewById<TextView>(R.id.tv_assessment_date).text.toString())

        driver.back()
        driver.back()
        driver.back()
        driver.waitForPage(AssessLearnerFragment::class.java)
        driver.click(R.id.btnViewAssessmentResults)
        driver.waitForPage(ViewAssessmentResultsStep1Fragment::class.java)
        selectAgeGroup(4)
        driver.click(R.id.tvNext)
        driver.waitForPage(ViewAssessmentResultsStep3Fragment::class.java)
        // The results page shows today's date, taken from the offline answers.
        assertEquals(Utils.today(), driver.text(R.id.tv_date))
        click(driver.row(R.id.rvResult, 0), R.id.tvView)
        driver.waitForPage(ViewAssessmentResultsStep4Fragment::class.java)
        driver.click(R.id.tv_note)
        driver.waitForPage(ViewAssessmentResultsStep5Fragment::class.java)
        click(driver.row(R.id.rvResult, 0), R.id.tv_question) // Anna: her last assessment
        driver.waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        driver.waitFor("the result rows") { driver.view<RecyclerView>(R.id.rvResult).adapter?.takeIf { it.itemCount > 0 } }
        assertEquals("Assessment Completed on", driver.text(R.id.tv_completed_text))
        assertEquals(Utils.today(), driver.text(R.id.tv_date))
        assertEquals("Yes", driver.row(R.id.rvResult, 0).findViewById<TextView>(R.id.tv_score).text.toString())
    }

    @Test
    fun lastAssessmentFromTheProfileShowsScoresPerAreaDateAndComment() {
        openLastAssessmentOfAnna()
        assertEquals("Anna Zulu", driver.text(R.id.tv_learner_name))
        assertEquals("Assessment Completed on", driver.text(R.id.tv_completed_text))
        assertEquals(Utils.today(), driver.text(R.id.tv_date))
        val scores = (0..1).map { driver.row(R.id.rvResult, it) }.associate {
            it.findViewById<TextView>(R.id.tv_development_area).text.toString() to it.findViewById<TextView>(R.id.tv_score).text.toString()
        }
        assertEquals(mapOf("Physical Development" to "Yes", "Cognitive Development" to "No"), scores)
        // The comment arrives after the page opens, so the test waits for it. The field is
        // disabled, so it cannot be edited here.
        driver.waitFor("the comment") { driver.view<EditText>(R.id.tv_comment).text.toString().takeIf { it == "Loves stories" } }
        assertTrue("read-only", !driver.view<EditText>(R.id.tv_comment).isEnabled)
    }

    @Test
    fun downloadWritesThePdfReportAndOpensIt() {
        openLastAssessmentOfAnna()
        driver.click(R.id.btnDownload)
        // The report is drawn a moment after its page opens (a 1 ms delayed post), so the clock moves on.
        val view = driver.waitFor("the PDF viewer") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shadowOf(driver.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
        }
        // The viewer gets a content URI from the app's file provider, and its path ends with the
        // PDF's file name.
        assertEquals("content", view.data!!.scheme)
        assertEquals("za.org.zalvatro.provider", view.data!!.authority)
        val dir = java.io.File(driver.app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "SubDir")
        // Exactly one PDF in Downloads/SubDir is named after the learner and ends in
        // _assessment.pdf; single throws on none or more than one.
        val pdf = dir.listFiles()!!.single { it.name.startsWith("Anna_Zulu_") && it.name.endsWith("_assessment.pdf") }
        assertTrue(view.data!!.path!!.endsWith(pdf.name))
        val bytes = pdf.readBytes()
        // The file starts with the PDF header. The /Image marker shows that the pages carry drawn
        // images.
        assertEquals("%PDF", String(bytes, 0, 4))
        assertTrue("the report pages hold the rendered results", String(bytes, Charsets.ISO_8859_1).contains("/Image"))
    }

    @Test
    fun runOutsideAnAssessmentWindowShowsTheScheduleInstead() {
        driver.home()
        // Only this school's own events are left: no learner-assessment window includes today.
        DataManager.calendarEventsList = DataManager.calendarEventsList.filter { it.event_type_id != 1 }
        driver.click(R.id.learners)
        driver.waitForPage(MyLearnersFragment::class.java)
        driver.click(R.id.btnAssessLearner)
        driver.waitForPage(AssessLearnerFragment::class.java)
        driver.click(R.id.btnRunAssessment)
        // The dialog's texts include "Schedule closed", and the app stays on the assess page.
        driver.waitFor("the schedule dialog") { driver.dialog() }
        assertTrue(driver.texts().contains("Schedule closed"))
        assertTrue(driver.page is AssessLearnerFragment)
    }

    @Test
    fun runOneLearnerWithASingleQuestionOnTheDeviceGoesBackFromIt() {
        openAssessLearner()
        enrol("Anna", "Zulu")
        // Only Physical Development was fetched while online, so the device holds one question.
        DataFacade(driver.activity).assessmentRepository.getLearnerAssessmentQuestions(4, 1) {}
        driver.network(false)

        openFirstLearnersQuestions()
        // The counter reads 1/1 when the device holds only the one fetched question.
        driver.waitFor("the only question") { driver.view<TextView>(R.id.tv_question_counter).text.toString().takeIf { it == "1/1" } }
        // Back from the first and only question returns to the learner list.
        driver.click(R.id.btnBack)
        driver.waitForPage(LearnersListFragment::class.java)
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private fun openAssessLearner() {
        // Goes home, taps the learners tile, then Assess learner, waiting for each page in turn.
        driver.home()
        driver.click(R.id.learners)
        driver.waitForPage(MyLearnersFragment::class.java)
        driver.click(R.id.btnAssessLearner)
        driver.waitForPage(AssessLearnerFragment::class.java)
    }

    /** Run assessment → by development area → Physical Development → age group 4: the learners to tick. */
    /** Runs the age group 4 assessment one learner at a time and opens the first learner's questions. */
    private fun openFirstLearnersQuestions() {
        driver.click(R.id.btnRunAssessment)
        driver.waitForPage(RunAssessmentStep1Fragment::class.java)
        // Running first shows the schedule dialog. Closing it lets the one-learner-at-a-time mode
        // be chosen.
        driver.waitFor("the schedule dialog") { driver.dialog() }
        driver.click(R.id.btnClose)
        driver.click(R.id.btnIndividual)
        driver.waitForPage(RunAssessmentStep2Fragment::class.java)
        selectAgeGroup(4)
        driver.click(R.id.btnNext)
        driver.waitForPage(LearnersListFragment::class.java)
        // Tapping the first learner's name opens that learner's questions.
        click(driver.row(R.id.rv_learners_list, 0), R.id.tv_learner_name)
        driver.waitForPage(QuestionsNavFragment::class.java)
    }

    private fun openRunByArea() {
        driver.click(R.id.btnRunAssessment)
        driver.waitForPage(RunAssessmentStep1Fragment::class.java)
        // Unlike openFirstLearnersQuestions, this waits until the dialog says the schedule is
        // open.
        driver.waitFor("the schedule dialog") { driver.dialog()?.takeIf { driver.texts().contains("Schedule open") } }
        driver.click(R.id.btnClose)
        driver.click(R.id.btnDevelopment)
        driver.waitForPage(DevelopmentalAreasFragment::class.java)
        click(driver.row(R.id.rv_development_area_list, 0), R.id.btn_development_area) // Physical Development
        driver.waitForPage(RunAssessmentStep2Fragment::class.java)
        selectAgeGroup(4)
        driver.click(R.id.btnNext)
        driver.waitForPage(LearnersListFragment::class.java)
    }

    /** Begins with the learners ticked (the list's footer is row [footer]); gives the first question's row. */
    private fun begin(footer: Int): View {
        // Begin sits in the list's footer, whose row index equals the number of learners listed.
        click(driver.row(R.id.rv_learners_list, footer), R.id.btnBegin)
        driver.waitForPage(QuestionsListFragment::class.java)
        driver.waitFor("the questions") { driver.view<RecyclerView>(R.id.rv_questions_list).adapter?.takeIf { it.itemCount > 0 } }
        return driver.row(R.id.rv_questions_list, 0)
    }

    /** What the device keeps from an online fetch: the areas and age group 4's questions. */
    private fun keepAssessmentOnDevice() {
        // Fetches questions with a null area, unlike the single-area fetch (area 1) in the
        // single-question test.
        DataFacade(driver.activity).assessmentRepository.getLearnerAssessmentAreas {}
        DataFacade(driver.activity).assessmentRepository.getLearnerAssessmentQuestions(4, null) {}
    }

    /**
     * Seeds Anna with a Yes and a No and a saved comment, then opens her last assessment through
     * her learner profile.
     */
    private fun openLastAssessmentOfAnna() {
        driver.home()
        val anna = enrol("Anna", "Zulu")
        answer(anna, 401 to "Yes", 402 to "No")
        DataFacade(driver.activity).assessmentRepository.saveAssessmentComment(
            AssessmentComments(learner_id = anna.id, comments = "Loves stories"), AssessmentType.LEARNER.apply()) {}
        driver.click(R.id.learners)
        driver.waitForPage(MyLearnersFragment::class.java)
        driver.click(R.id.btnViewLearner)
        driver.waitForPage(ViewLearnerStep1Fragment::class.java)
        driver.click(R.id.btnViewAll)
        driver.waitForPage(ViewLearnerStep2Fragment::class.java)
        click(driver.row(R.id.rv_learners_list, 0), R.id.tv_learner_name)
        driver.waitForPage(ViewLearnerStep3Fragment::class.java)
        // Waits until DataManager's current learner is Anna with her age group loaded, and until
        // the payment total is filled, before opening the last assessment.
        driver.waitFor("the learner") { DataManager.learnerInstance.takeIf { it.id == anna.id && it.age_group_info != null } }
        driver.waitFor("the payment status") { driver.text(R.id.total_payment).ifEmpty { null } }
        driver.click(R.id.tvViewLastAssessment)
        driver.waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        driver.waitFor("the result rows") { driver.view<RecyclerView>(R.id.rvResult).adapter?.takeIf { it.itemCount > 0 } }
    }

    /**
     * Enrols a learner in age group 4 and class "101" at the current school and returns the
     * learner handed to the callback; learner!! throws if that callback has not run.
     */
    private fun enrol(first: String, last: String): Learner {
        var learner: Learner? = null
        DataFacade(driver.activity).learnerRepository.enrolLearner(Learner(first_name = first, last_name = last,
            date_of_birth = "05-Mar-2021", age_group_info = DataManager.ageGroupInfoList.first { it.id == 4 },
            class_info = DataManager.classInfoList.first { it.id == "101" }), DataManager.schoolInstance.id!!) { learner = it }
        return learner!!
    }

    /**
     * Maps each question to its area: 401 to area 1 and 402 to area 2. Any other question id makes
     * the !! lookup throw.
     */
    private fun answer(learner: Learner, vararg answers: Pair<Int, String>) {
        val areas = mapOf(401 to (1 to "Physical Development"), 402 to (2 to "Cognitive Development"))
        DataFacade(driver.activity).assessmentRepository.saveLearnerAssessmentResponse(4, answers.map { (q, a) ->
            AssessmentResponse(development_area_id = areas[q]!!.first, development_area_name = areas[q]!!.second,
                learner_id = learner.id, question_id = q, response = a)
        }) {}
    }

    /**
     * Reads age group 4's saved responses for the given learners. The result stays an empty list
     * if the callback never runs.
     */
    private fun responses(vararg learners: Learner): List<AssessmentResponse> {
        var out: List<AssessmentResponse> = emptyList()
        DataFacade(driver.activity).assessmentRepository.getLearnerAssessmentResponses(4, null, learners.map { it.id!! }) { out = it }
        return out
    }

    /**
     * Selects the spinner position whose AgeGroupInfo has the given id, then idles so the choice
     * is handled. first throws if no item has that id.
     */
    private fun selectAgeGroup(id: Int) {
        val spinner = driver.view<Spinner>(R.id.spinner_lookup_age_group)
        spinner.setSelection((0 until spinner.adapter.count).first { (spinner.adapter.getItem(it) as AgeGroupInfo).id == id })
        driver.idle()
    }

    /**
     * Clicks a view inside a list row, then idles so that any page change or update has run before
     * the next step.
     */
    private fun click(row: View, id: Int) {
        row.findViewById<View>(id).performClick()
        driver.idle()
    }

    /**
     * Reads the text of every row in the question list, in adapter order.
     */
    private fun questionTexts(): List<String> {
        val list = driver.view<RecyclerView>(R.id.rv_questions_list)
        return (0 until list.adapter!!.itemCount).map { driver.row(R.id.rv_questions_list, it).findViewById<TextView>(R.id.tv_question).text.toString() }
    }
}
