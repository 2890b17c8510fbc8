/*
 * Declares the callback-based contract for reading and saving a school's data: schools and
 * franchisees, income and expenses, revenue and performance figures, checklists, calendars,
 * inventories, curricula, targets and ratings. No method returns a value. Each one hands its
 * result to the supplied callback. Most callbacks take a nullable argument, so callers must handle
 * a null result as well as an empty list.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.models.AgeGroupCount
import za.org.zalvatro.data.models.CurriculumInfo
import za.org.zalvatro.data.models.CurriculumPdfResponse
import za.org.zalvatro.data.models.CurriculumUpdateResponse
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.data.models.OtherExpense
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.PrepDetails
import za.org.zalvatro.data.models.RatingMatrix
import za.org.zalvatro.data.models.RegistrationChecklist
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolExpenseSummary
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary
import za.org.zalvatro.data.models.SchoolPerformanceRevenue
import za.org.zalvatro.data.models.SchoolRevenueDetail
import za.org.zalvatro.data.models.SchoolRevenueSummary
import za.org.zalvatro.data.models.SchoolStandarNonStanderLearner
import za.org.zalvatro.data.models.Targets
import za.org.zalvatro.data.models.YTDIncome

/**
 * Schools are addressed by Int id, while curriculum items and documents are addressed by String.
 */
interface ISchoolRepository {
    /**
     * A null list is a separate case from an empty list, and callers should handle both.
     */
    fun getSchools(
        callback: (List<School>?) -> Unit
    )

    fun getSchoolById(
        schoolId: Int,
        callback: (School?) -> Unit
    )

    /**
     * Salary expenses use SchoolExpense, unlike recordExpensePlus, but both report the same
     * SchoolExpenseSummary type.
     */
    fun recordExpenseSalary(
        schoolId: Int,
        expenses: List<SchoolExpense>,
        callback: (SchoolExpenseSummary?) -> Unit
    )

    fun recordExpensePlus(
        schoolId: Int,
        expenses: List<OtherExpense>,
        callback: (SchoolExpenseSummary?) -> Unit
    )

    fun getIncomeByLearner(
        schoolId: Int,
        callback: (List<SchoolIncome>?) -> Unit
    )

    /**
     * Pairs with recordIncomeFees: the two take different item types but report the same
     * SchoolIncomeSummary.
     */
    fun recordIncomePlus(
        schoolId: Int,
        incomes: List<OtherIncome>,
        callback: (SchoolIncomeSummary?) -> Unit
    )

    fun recordIncomeFees(
        schoolId: Int,
        incomes: List<SchoolIncome>,
        callback: (SchoolIncomeSummary?) -> Unit
    )

    /**
     * Takes only a year, so the summary is at year level, unlike the revenue methods that also
     * take a month.
     */
    fun getIncomeSummary(
        schoolId: Int,
        year: Int,
        callback: (SchoolIncomeSummary?) -> Unit
    )

    fun getExpenseByStaff(
        schoolId: Int,
        callback: (List<SchoolExpense>?) -> Unit
    )

    fun getExpenseSummary(
        schoolId: Int,
        year: Int,
        callback: (SchoolExpenseSummary?) -> Unit
    )

    fun getDataLists(
        schoolId: Int,
        callback: (DataLists?) -> Unit
    )

    /**
     * Year and month are plain Int, so the type does not limit their range.
     */
    fun getRevenueSummary(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: (SchoolRevenueSummary?) -> Unit
    )

    fun getRevenueDetail(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: (SchoolRevenueDetail?) -> Unit
    )

    /**
     * The callback takes no argument, so the caller gets no saved copy or status back, only the
     * signal that the call finished.
     */
    fun saveRegistrationChecklist(
        schoolId: Int,
        checklist: List<RegistrationChecklist>,
        callback: () -> Unit
    )

    fun getRegistrationChecklist(
        schoolId: Int,
        callback: (List<RegistrationChecklist>?) -> Unit
    )

    fun getPerformanceRevenueSummary(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: (SchoolPerformanceRevenue?) -> Unit
    )

    fun getPerformanceFeeSummary(
        schoolId: Int,
        year: Int,
        month: Int,
        callback: (SchoolStandarNonStanderLearner?) -> Unit
    )

    fun getPerformanceYTDSummary(
        schoolId: Int,
        year: Int,
        callback: (List<YTDIncome>?) -> Unit
    )

    fun getCalendar(schoolId: Int, callback: (SchoolCalendar?) -> Unit)

    /**
     * Saving returns a SchoolCalendar, so the caller can refresh its view from the result.
     */
    fun saveCalendar(schoolId: Int, calendar: SchoolCalendar,
                     callback: (SchoolCalendar?) -> Unit)

    /**
     * An event is removed by its Int id, and the callback receives a SchoolCalendar.
     */
    fun deleteCalendar(schoolId: Int, eventId: Int, callback: (SchoolCalendar?) -> Unit)

    /**
     * Like saveRegistrationChecklist, completion carries no data.
     */
    fun saveInventories(schoolId: Int, inventories: List<Inventory>, callback: () -> Unit)

    fun getInventories(schoolId: Int, callback: (List<Inventory>?) -> Unit)

    fun getCurriculum(schoolId: Int, ageGroupId: Int,
                      callback: (List<CurriculumInfo>?) -> Unit)

    /**
     * Keyed only by the String curriculum id, with no school id.
     */
    fun getCurriculumPrepDetails(curriculumId: String,
                                 callback: (List<PrepDetails>?) -> Unit)

    /**
     * The month is nullable, so a call with year alone is allowed. saveTargets takes the same
     * (schoolId, year, month) key shape.
     */
    fun getTargets(
        schoolId: Int,
        year: Int,
        month: Int?,
        callback: (Targets?) -> Unit
    )

    /**
     * The callback takes no argument, so the saved Targets are not handed back.
     */
    fun saveTargets(schoolId: Int, year: Int, month: Int?,
                    targets: Targets, callback: () -> Unit)

    fun getCurriculumPdf(docNumber: String,
                         callback: (CurriculumPdfResponse?) -> Unit)

    /**
     * Needs both the String curriculum id and the Int school id.
     */
    fun curriculumUpdate(curriculumId: String,
                         schoolId: Int,
                         callback: (CurriculumUpdateResponse?) -> Unit)

    /**
     * The id is passed separately from the Franchisee object, and the callback receives a
     * Franchisee.
     */
    fun saveFranchisee(
        franchiseeId: Int,
        franchisee: Franchisee,
        callback: (Franchisee?) -> Unit
    )

    fun getFranchiseeById(
        franchiseeId: Int,
        callback: (Franchisee?) -> Unit
    )

    /**
     * Follows the same pattern as saveFranchisee: a separate id plus the object, with a nullable
     * School in the callback.
     */
    fun saveSchool(
        schoolId: Int,
        school: School,
        callback: (School?) -> Unit
    )

    fun get5StarRatings(
        schoolId: Int,
        callback: (List<RatingMatrix>?) -> Unit
    )

    fun getLearnerCountBreakup(schoolId: Int,
                               callback: (AgeGroupCount?) -> Unit)
}
