/*
 * Holds process-wide mutable state in one companion object, so any caller reads or replaces the
 * same lists and single records without holding a DataManager. Every field starts empty or as a
 * default-constructed object. The reset functions put fields back to that starting state: resetAll
 * calls resetAllExceptSchool and then also clears the school record and the location and reference
 * lists. resetInstance picks which single-record field to replace by the runtime type of the
 * object it builds. Nothing here synchronizes access, so concurrent writers may race.
 */
package za.org.zalvatro.data

import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.CurriculumInfo
import za.org.zalvatro.data.models.EmployeeType
import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerFeeHistoryRecord
import za.org.zalvatro.data.models.LearnerPaymentRecord
import za.org.zalvatro.data.models.LearnerRelationship
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.QualificationType
import za.org.zalvatro.data.models.RaceType
import za.org.zalvatro.data.models.Region
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.SchoolExpense
import za.org.zalvatro.data.models.SchoolIncome
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.models.StaffPosition
import za.org.zalvatro.data.models.StaffRelationship
import za.org.zalvatro.data.models.SystemEvent
import za.org.zalvatro.data.models.Targets

/**
 * DataManager serves as a centralized in-memory data store.
 *
 * Its companion object holds lists and single instances of data entities shared across
 * different modules and activities, such as schools, learners, staff, classes, and
 * reference data (countries, provinces, age groups, etc.).
 *
 * Key responsibilities:
 * - Storing lists and instances of data entities
 * - Providing reset functionality to clear cached data
 * - Maintaining both list-based and singleton instance storage patterns for different data types
 */
class DataManager {
    /**
     * Kotlin callers use DataManager.schoolList directly; Java callers go through
     * DataManager.Factory and its generated getters and setters.
     */
    companion object Factory{
        //Lists and Instances

        //schools
        var schoolList : List<School> = emptyList()
        /**
         * Single-record fields hold the same default-constructed value that resetInstance later
         * assigns, so a reset object matches a freshly started one.
         */
        var schoolInstance : School = School()

        //classes
        var classInfoList : List<ClassInfo> = emptyList()
        var classInfoInstance : ClassInfo = ClassInfo()

        //ageGroup
        var ageGroupInfoList : List<AgeGroupInfo> = emptyList()

        //locations
        var countryList : List<Country> = emptyList()
        var provinceList : List<Province> = emptyList()
        var regionList : List<Region> = emptyList()
        var cityList : List<City> = emptyList()



        //learners
        var learnerInstance : Learner = Learner()


        //staffMembers
        var staffInstance : Staff = Staff()

        //employee relevant models
        var raceTypeList : List<RaceType> = emptyList()
        var employeeTypeList : List<EmployeeType> = emptyList()
        var qualificationTypeList : List<QualificationType> = emptyList()

        //Relationship Info
        var staffRelationshipList : List<StaffRelationship> = emptyList()
        var learnerRelationshipList : List<LearnerRelationship> = emptyList()


        //Targets
        var targetsInstance : Targets = Targets()

        //Positions
        var staffPositionList : List<StaffPosition> = emptyList()

        //SystemEvents
        var systemEventList : List<SystemEvent> = emptyList()

        //CalendarEvents
        var calendarEventsList : List<CalendarEvent> = emptyList()


        //Search Results
        //Learners
        var learnerSearchResults : List<Learner> = emptyList()

        //Staff
        var staffSearchResults : List<Staff> = emptyList()

        //AttendanceRegisters
        var learnerAttendanceList : MutableList<LearnerAttendance> = mutableListOf()
        /**
         * These two are mutable so callers can add to them in place. Resets assign new list
         * objects instead of clearing them, so a reference taken earlier keeps the old entries.
         */
        var staffAttendanceList : MutableList<StaffAttendance> = mutableListOf()

        var inventoryList : List<Inventory> = emptyList()

        var schoolIncomeList : List<SchoolIncome> = emptyList()

        var schoolExpenseList : List<SchoolExpense> = emptyList()


        //Curriculum
        var curriculumInfoList : List<CurriculumInfo> = emptyList()


        //Payments
        var learnerPaymentInstance : LearnerPaymentRecord = LearnerPaymentRecord()

        /**
         * Neither reset touches this field or curriculumInfoList, so both keep their values after
         * resetAll.
         */
        var learnerFeeHistoryInstance : List<LearnerFeeHistoryRecord> = emptyList()


        /**
         * The two steps write disjoint fields, so their order does not change the result.
         */
        fun resetAll(){
            resetAllExceptSchool()
            // This reassigns schoolInstance only; the other single records were already replaced
            // by the call above.
            resetInstance(School::class.java)
            schoolList = emptyList()
            classInfoList = emptyList()
            ageGroupInfoList = emptyList()
            countryList = emptyList()
            provinceList = emptyList()
            regionList = emptyList()
            cityList = emptyList()
            raceTypeList = emptyList()
            employeeTypeList  = emptyList()
            qualificationTypeList  = emptyList()
            staffRelationshipList  = emptyList()
            learnerRelationshipList  = emptyList()
            staffPositionList  = emptyList()
            systemEventList  = emptyList()
            calendarEventsList = emptyList()
        }

        /**
         * This clears per-school working data such as records, search results, attendance and
         * finances. Lists that resetAll also clears, like classInfoList and the location lists,
         * are kept here.
         */
        fun resetAllExceptSchool(){
            resetInstance(ClassInfo::class.java)
            resetInstance(Learner::class.java)
            resetInstance(Staff::class.java)
            resetInstance(Targets::class.java)
            resetInstance(LearnerPaymentRecord::class.java)

            learnerSearchResults = emptyList()
            staffSearchResults = emptyList()

            learnerAttendanceList = mutableListOf()
            staffAttendanceList = mutableListOf()

            inventoryList = emptyList()

            schoolIncomeList = emptyList()
            schoolExpenseList = emptyList()
        }

        // Replaces the stored instance of the given type with a freshly constructed default one
        fun <T : Any> resetInstance(dataClass : Class<T>){
            // Reflection needs a public no-argument constructor. A Kotlin class whose constructor
            // parameters all have defaults gets one, and a class without one makes this call
            // throw.
            val instance : Any = dataClass.newInstance()

            // The branch is picked by the built object's type. For example, passing
            // Staff::class.java replaces only staffInstance. A type matching no branch is built
            // and then dropped, with no field changed.
            if (instance is School){
                schoolInstance = instance
            }else if (instance is ClassInfo) {
                classInfoInstance = instance
            }else if (instance is Learner){
                learnerInstance = instance
            }else if (instance is Staff) {
                staffInstance = instance
            }else if (instance is Targets) {
                targetsInstance = instance
            }else if (instance is LearnerPaymentRecord) {
                learnerPaymentInstance = instance
            }
        }

    }
}
