/*
 * Defines and versions the app's local SQLite schema, a set of tables where most rows keep one
 * text `data_row` beside the key columns used to look it up (school, learner, staff, class, date
 * or period). Public table-name constants let other code query these tables without repeating the
 * names. `onCreate` builds every table through one private create method per table. `onUpgrade`
 * drops the same tables and calls `onCreate` again, so any version change rebuilds the schema
 * empty. Several tables carry an `offline` integer column that defaults to 0, and callers set it.
 */
package za.org.zalvatro.data.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper does not open the file in the constructor; the first getReadableDatabase or
 * getWritableDatabase call opens it and runs onCreate or onUpgrade as needed, so schema errors
 * surface there, not here.
 */
class LocalDB(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * File name inside the app's database directory; changing it makes the helper create a
         * fresh, empty database and leaves the old file in place.
         */
        private const val DATABASE_NAME = "giraffe.db"
        /**
         * Raising this value makes every existing install run onUpgrade, which drops all tables
         * and their rows. Lowering it makes SQLiteOpenHelper call onDowngrade, which this class
         * does not override and which throws by default.
         */
        private const val DATABASE_VERSION = 2

        /**
         * Every constant here must be used by both a create method and a DROP in onUpgrade,
         * because onUpgrade relies on the drop list to empty the schema before rebuilding it.
         */
        const val DATALISTS_TABLE = "datalists"
        const val SCHOOLS_TABLE = "schools"

        const val FRANCHISEE_TABLE = "franchisees"

        const val CLASSES_TABLE = "classes"

        const val LEARNERS_TABLE = "learners"
        const val LEARNERS_ATTENDANCE_TABLE = "learners_attendance"
        const val LEARNERS_ATTENDANCE_SUMMARY_TABLE = "learners_attendance_summary"
        const val LEARNERS_MARKED_LEFT_TABLE = "learners_marked_left"
        const val LEARNER_PAYMENT_TABLE = "learner_payments"
        const val LEARNER_FEE_HISTORY_TABLE = "learner_fee_history"

        const val STAFFS_TABLE = "staffs"
        const val STAFFS_ATTENDANCE_TABLE = "staffs_attendance"
        const val STAFFS_ATTENDANCE_SUMMARY_TABLE = "staffs_attendance_summary"
        const val STAFFS_MARKED_LEFT_TABLE = "staffs_marked_left"
        const val STAFFS_MARKED_ABSENT_TABLE = "staffs_marked_absent"

        const val ASSESSMENT_AREAS_TABLE = "assessment_areas"
        const val ASSESSMENT_QUESTIONS_TABLE = "assessment_questions"
        const val ASSESSMENT_RESPONSES_TABLE = "assessment_responses"
        const val ASSESSMENT_RESPONSES_SHARED_TABLE = "assessment_responses_shared"
        const val ASSESSMENT_COMPETENCIES_QUESTIONS_TABLE = "assessment_competencies_questions"
        const val ASSESSMENT_COMPETENCIES_RESPONSES_TABLE = "assessment_competencies_responses"

        const val INVENTORIES_TABLE = "inventories"

        const val CALENDAR_TABLE = "calendar"

        const val TARGET_EXPENSE_TABLE = "target_expenses"
        const val TARGET_INCOME_TABLE = "target_income"

        const val EXPENSE_SUMMARY_TABLE = "expense_summary"
        const val EXPENSE_ON_STAFF_TABLE = "expense_on_staff"
        const val EXPENSE_ON_OTHER_TABLE = "expense_on_other"
        const val INCOME_SUMMARY_TABLE = "income_summary"
        const val INCOME_FROM_LEARNER_TABLE = "income_from_learner"
        const val INCOME_FROM_OTHER_TABLE = "income_from_other"

        const val REVENUE_SUMMARY_TABLE = "revenue_summary"
        const val REVENUE_DETAIL_TABLE = "revenue_detail"

        const val PERFORMANCE_REVENUE_SUMMARY_TABLE = "performance_revenue_summary"
        const val PERFORMANCE_FEE_SUMMARY_TABLE = "performance_fee_summary"
        const val PERFORMANCE_YTD_SUMMARY_TABLE = "performance_ytd_summary"

        const val RATINGS_TABLE = "ratings"

        const val REGISTRATION_CHECKLIST_TABLE = "registration_checklist"

        const val REASONS_TABLE = "reasons"

        const val STAFF_ATTENDANCE_PERCENTAGE_TABLE = "staff_attendance_percentage"

        const val STAFF_MODULES_ATTENDANCE_PERCENTAGE_TABLE = "staff_modules_attendance_percentage"

        const val ASSESSMENT_BASKET_TABLE = "assessment_basket"

        /**
         * The stored table name is "comments", not an "assessment_" name, so raw SQL or database
         * inspection must use that string.
         */
        const val ASSESSMENT_COMMENT_TABLE = "comments"


    }

    /**
     * Runs once, when the database file does not exist yet. The helper wraps it in a transaction,
     * so a failing CREATE rolls back the whole schema. No foreign keys are declared, so the call
     * order does not matter. A null db makes every safe call below do nothing.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        createDataListTable(db)
        createSchoolsTable(db)
        createFranchiseeTable(db)
        createClassesTable(db)

        createLearnerTable(db)
        createLearnerAttendanceTable(db)
        createLearnerAttendanceSummaryTable(db)
        createLearnerMarkedLeftTable(db)
        createLearnerPaymentsTable(db)
        createLearnerHistoryTable(db)

        createStaffTable(db)
        createStaffAttendanceTable(db)
        createStaffAttendanceSummaryTable(db)
        createStaffMarkedLeftTable(db)
        createStaffMarkedAbsentTable(db)



        createAssessmentAreasTable(db)
        createAssessmentQuestionsTable(db)
        createAssessmentResponseTable(db)
        createAssessmentResponseSharedTable(db)

        createInventoriesTable(db)
        createCalendarTable(db)
        createTargetExpenseTable(db)
        createTargetIncomeTable(db)

        createExpenseSummaryTable(db)
        createExpenseOnStaffTable(db)
        createExpenseOnOtherTable(db)

        createIncomeSummaryTable(db)
        createIncomeFromLearnerTable(db)
        createIncomeFromOtherTable(db)

        createRevenueSummaryTable(db)
        createRevenueDetailTable(db)

        createPerformanceRevenueSummaryTable(db)
        createPerformanceFeeSummaryTable(db)
        createPerformanceYTDSummaryTable(db)

        createRatingsTable(db)

        createRegistrationChecklistTable(db)
        createStaffExitReasonTable(db)

        createCompetenciesAssessmentQuestionsTable(db)
        createCompetanciesAssessmentResponseTable(db)
        createStaffAttendancePercentageTable(db)
        createStaffModulesAttendancePercentageTable(db)
        
        createAssessmentBasketTable(db)
        createAssessmentCommentTable(db)
    }

    /**
     * Ignores oldVersion and newVersion and always rebuilds, so every row is lost on any upgrade,
     * including rows whose offline column is set. A new table must be added here as well as in
     * onCreate. Otherwise the first upgrade creates it, and the next upgrade fails with "table
     * already exists", because the CREATE statements have no IF NOT EXISTS.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS $DATALISTS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $SCHOOLS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $FRANCHISEE_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $CLASSES_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $LEARNERS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $LEARNERS_ATTENDANCE_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $LEARNERS_ATTENDANCE_SUMMARY_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $LEARNERS_MARKED_LEFT_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $LEARNER_PAYMENT_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $LEARNER_FEE_HISTORY_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $STAFFS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $STAFFS_ATTENDANCE_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $STAFFS_ATTENDANCE_SUMMARY_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $STAFFS_MARKED_LEFT_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $STAFFS_MARKED_ABSENT_TABLE")


        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_AREAS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_QUESTIONS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_RESPONSES_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_RESPONSES_SHARED_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $INVENTORIES_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $CALENDAR_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $TARGET_EXPENSE_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $TARGET_INCOME_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $EXPENSE_SUMMARY_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $EXPENSE_ON_STAFF_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $EXPENSE_ON_OTHER_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $INCOME_SUMMARY_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $INCOME_FROM_LEARNER_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $INCOME_FROM_OTHER_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $REVENUE_SUMMARY_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $REVENUE_DETAIL_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $PERFORMANCE_REVENUE_SUMMARY_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $PERFORMANCE_FEE_SUMMARY_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $PERFORMANCE_YTD_SUMMARY_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $RATINGS_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $REGISTRATION_CHECKLIST_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $REASONS_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_COMPETENCIES_QUESTIONS_TABLE")
        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_COMPETENCIES_RESPONSES_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $STAFF_ATTENDANCE_PERCENTAGE_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $STAFF_MODULES_ATTENDANCE_PERCENTAGE_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_BASKET_TABLE")

        db?.execSQL("DROP TABLE IF EXISTS $ASSESSMENT_COMMENT_TABLE")


        // Must come after all the drops, because each CREATE TABLE fails if its table still
        // exists.
        onCreate(db)
    }

    /**
     * One row per school_id. An INTEGER PRIMARY KEY is the SQLite rowid alias, so a second insert
     * for the same school conflicts unless the caller uses replace.
     */
    private fun createDataListTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $DATALISTS_TABLE (school_id INTEGER PRIMARY KEY,data_row TEXT NOT NULL)")
    }

    /**
     * Same one-row-per-school shape as datalists, with an offline flag that defaults to 0 when an
     * insert omits it.
     */
    private fun createSchoolsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $SCHOOLS_TABLE (school_id INTEGER PRIMARY KEY,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * One row per franchisee_id, which is a rowid alias like the school keys above.
     */
    private fun createFranchiseeTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $FRANCHISEE_TABLE (franchisee_id INTEGER PRIMARY KEY,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * class_id is TEXT, so it is not a rowid alias and SQLite will not generate it; callers must
     * supply it. new_id defaults to 0 when omitted.
     */
    private fun createClassesTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $CLASSES_TABLE (class_id TEXT PRIMARY KEY,school_id INTEGER NOT NULL,new_id INTEGER DEFAULT 0,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * Same shape as classes, keyed by a caller-supplied TEXT learner_id with new_id and offline
     * both defaulting to 0.
     */
    private fun createLearnerTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $LEARNERS_TABLE (learner_id TEXT PRIMARY KEY,school_id INTEGER NOT NULL,new_id INTEGER DEFAULT 0,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * The composite key allows one row per learner, class and date. For example, learner "7" in
     * class "3" on a given attendance_date can be stored once; the same learner in class "4" on
     * that date is a separate row.
     */
    private fun createLearnerAttendanceTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $LEARNERS_ATTENDANCE_TABLE (learner_id TEXT NOT NULL,school_id INTEGER NOT NULL,attendance_date TEXT NOT NULL,class_id TEXT NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL,PRIMARY KEY (learner_id, class_id, attendance_date))")
    }

    /**
     * One summary row per school, class and date, with no offline column.
     */
    private fun createLearnerAttendanceSummaryTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $LEARNERS_ATTENDANCE_SUMMARY_TABLE (school_id INTEGER NOT NULL,attendance_date TEXT NOT NULL,class_id TEXT NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, class_id, attendance_date))")
    }

    /**
     * The key is (school_id, learner_id), so a learner can be recorded as left only once per
     * school. A second record needs replace or update, not insert. This table has no data_row.
     */
    private fun createLearnerMarkedLeftTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $LEARNERS_MARKED_LEFT_TABLE (school_id INTEGER NOT NULL,learner_id TEXT NOT NULL,reason TEXT,date_left TEXT,offline INTEGER DEFAULT 0,PRIMARY KEY (school_id, learner_id))")
    }

    /**
     * learner_id is the whole key, so each learner keeps exactly one payment row, not one row per
     * payment.
     */
    private fun createLearnerPaymentsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $LEARNER_PAYMENT_TABLE (learner_id TEXT PRIMARY KEY,school_id INTEGER NOT NULL,data_row TEXT NOT NULL)")
    }

    /**
     * No primary key, so duplicate rows are accepted and a learner can have any number of history
     * rows. Deletes must filter by learner_id.
     */
    private fun createLearnerHistoryTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $LEARNER_FEE_HISTORY_TABLE (learner_id TEXT NOT NULL,data_row TEXT NOT NULL)")
    }

    /**
     * user_id is nullable and has no default, unlike new_id and offline.
     */
    private fun createStaffTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $STAFFS_TABLE (staff_id TEXT PRIMARY KEY,school_id INTEGER NOT NULL,user_id INTEGER,new_id INTEGER DEFAULT 0,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * school_id is not part of the key, so the same staff_id on the same date conflicts even when
     * the school differs.
     */
    private fun createStaffAttendanceTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $STAFFS_ATTENDANCE_TABLE (staff_id TEXT NOT NULL,school_id INTEGER NOT NULL,attendance_date TEXT NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL,PRIMARY KEY (staff_id, attendance_date))")
    }

    private fun createStaffAttendanceSummaryTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $STAFFS_ATTENDANCE_SUMMARY_TABLE (school_id INTEGER NOT NULL,attendance_date TEXT NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, attendance_date))")
    }

    /**
     * reason_id is in the key but nullable. SQLite permits NULL in a non-integer primary key and
     * treats NULLs as distinct, so rows with a null reason_id never conflict with each other.
     */
    private fun createStaffMarkedLeftTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $STAFFS_MARKED_LEFT_TABLE (school_id INTEGER NOT NULL,staff_id TEXT NOT NULL,reason_id TEXT,comment TEXT,date_left TEXT,offline INTEGER DEFAULT 0,PRIMARY KEY (school_id, staff_id ,reason_id))")
    }

    /**
     * The key leaves out date_absent, so each staff member has at most one absence row per school,
     * whatever the date.
     */
    private fun createStaffMarkedAbsentTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $STAFFS_MARKED_ABSENT_TABLE (school_id INTEGER NOT NULL,staff_id TEXT NOT NULL,reason TEXT,date_absent TEXT,offline INTEGER DEFAULT 0,PRIMARY KEY (school_id, staff_id))")
    }

    /**
     * One row per development_area_id. assessment_type_id is stored for filtering but is not part
     * of the key.
     */
    private fun createAssessmentAreasTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $ASSESSMENT_AREAS_TABLE (development_area_id INTEGER PRIMARY KEY,assessment_type_id INTEGER NOT NULL,data_row TEXT NOT NULL)")
    }

    /**
     * No primary key, so the same question_id may appear several times, for example under
     * different age groups. Lookups should filter on all the needed columns.
     */
    private fun createAssessmentQuestionsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $ASSESSMENT_QUESTIONS_TABLE (question_id INTEGER NOT NULL,development_area_id INTEGER NOT NULL,age_group_id INTEGER,data_row TEXT NOT NULL)")
    }

    /**
     * Same as assessment_questions but without development_area_id, so these rows can be filtered
     * only by question and age group.
     */
    private fun createCompetenciesAssessmentQuestionsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $ASSESSMENT_COMPETENCIES_QUESTIONS_TABLE (question_id INTEGER NOT NULL,age_group_id INTEGER,data_row TEXT NOT NULL)")
    }

    /**
     * No key, so repeated responses for one question are kept as separate rows. learner_id and
     * staff_id have INTEGER affinity here, while the learners and staffs tables use TEXT ids.
     * Numeric-looking text is stored as an integer in this table.
     */
    private fun createAssessmentResponseTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $ASSESSMENT_RESPONSES_TABLE (question_id INTEGER NOT NULL,age_group_id INTEGER,learner_id INTEGER,staff_id INTEGER,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * Same layout as assessment_responses without staff_id.
     */
    private fun createCompetanciesAssessmentResponseTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $ASSESSMENT_COMPETENCIES_RESPONSES_TABLE (question_id INTEGER NOT NULL,age_group_id INTEGER,learner_id INTEGER,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * One row per teacher_id, a rowid alias, so each teacher has a single shared-responses row.
     */
    private fun createAssessmentResponseSharedTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $ASSESSMENT_RESPONSES_SHARED_TABLE (teacher_id INTEGER PRIMARY KEY,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * No primary key, so an item_code can repeat within a school. Replacing a school's inventory
     * needs an explicit delete.
     */
    private fun createInventoriesTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $INVENTORIES_TABLE (item_code TEXT NOT NULL,school_id INTEGER NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * The whole calendar of a school is held in one data_row per school_id.
     */
    private fun createCalendarTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $CALENDAR_TABLE (school_id INTEGER PRIMARY KEY,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * Keyed by id, not by period, so several rows may share the same school, year, month and
     * expense_type. Compare target_income below.
     */
    private fun createTargetExpenseTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $TARGET_EXPENSE_TABLE (id INTEGER PRIMARY KEY NOT NULL,year INTEGER NOT NULL,month INTEGER NOT NULL,school_id INTEGER NOT NULL,expense_type TEXT NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * One target per school, year, month and income_type. For example, (school 5, year 2, month 3,
     * "fees") can hold only one row.
     */
    private fun createTargetIncomeTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $TARGET_INCOME_TABLE (year INTEGER NOT NULL,month INTEGER NOT NULL,school_id INTEGER NOT NULL,income_type TEXT NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year, month, income_type))")
    }

    /**
     * One yearly summary row per school.
     */
    private fun createExpenseSummaryTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $EXPENSE_SUMMARY_TABLE (year INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year))")
    }

    /**
     * No key, so a staff_id may appear in any number of rows per school.
     */
    private fun createExpenseOnStaffTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $EXPENSE_ON_STAFF_TABLE (staff_id TEXT NOT NULL,school_id INTEGER NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * No key; rows repeat freely per expense_type and school.
     */
    private fun createExpenseOnOtherTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $EXPENSE_ON_OTHER_TABLE (expense_type TEXT NOT NULL,school_id INTEGER NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * One yearly income summary row per school, the same shape as expense_summary.
     */
    private fun createIncomeSummaryTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $INCOME_SUMMARY_TABLE (year INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year))")
    }

    /**
     * No key; several income rows per learner are allowed.
     */
    private fun createIncomeFromLearnerTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $INCOME_FROM_LEARNER_TABLE (learner_id TEXT NOT NULL,school_id INTEGER NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * No key; rows repeat freely per income_type and school.
     */
    private fun createIncomeFromOtherTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $INCOME_FROM_OTHER_TABLE (income_type TEXT NOT NULL,school_id INTEGER NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * One row per school, year and month. The detail and performance tables below use this same
     * key.
     */
    private fun createRevenueSummaryTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $REVENUE_SUMMARY_TABLE (year INTEGER NOT NULL,month INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year, month))")
    }

    private fun createRevenueDetailTable(db: SQLiteDatabase?) {
        // Same monthly key as revenue_summary, so one detail row covers a whole month for a
        // school.
        db?.execSQL("CREATE TABLE $REVENUE_DETAIL_TABLE (year INTEGER NOT NULL,month INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year, month))")
    }

    private fun createPerformanceRevenueSummaryTable(db: SQLiteDatabase?) {
        // Monthly key per school, with no offline column.
        db?.execSQL("CREATE TABLE $PERFORMANCE_REVENUE_SUMMARY_TABLE (year INTEGER NOT NULL,month INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year, month))")
    }

    private fun createPerformanceFeeSummaryTable(db: SQLiteDatabase?) {
        // Monthly key per school, the same shape as the table above.
        db?.execSQL("CREATE TABLE $PERFORMANCE_FEE_SUMMARY_TABLE (year INTEGER NOT NULL,month INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year, month))")
    }

    private fun createPerformanceYTDSummaryTable(db: SQLiteDatabase?) {
        // Monthly key per school; year and month are both in the key.
        db?.execSQL("CREATE TABLE $PERFORMANCE_YTD_SUMMARY_TABLE (year INTEGER NOT NULL,month INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, year, month))")
    }

    /**
     * A rating_id may repeat across schools but only once within a school.
     */
    private fun createRatingsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $RATINGS_TABLE (rating_id INTEGER NOT NULL,school_id INTEGER NOT NULL,data_row TEXT NOT NULL,PRIMARY KEY (school_id, rating_id))")
    }

    /**
     * A checklist_id may repeat across schools but only once within a school, with an offline
     * flag.
     */
    private fun createRegistrationChecklistTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $REGISTRATION_CHECKLIST_TABLE (checklist_id INTEGER NOT NULL,school_id INTEGER NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL,PRIMARY KEY (school_id, checklist_id))")
    }

    /**
     * id is a caller-supplied TEXT key. The reason column has INTEGER affinity.
     */
    private fun createStaffExitReasonTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE $REASONS_TABLE (id TEXT PRIMARY KEY,reason INTEGER NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * One row per staff_id with no school column. The percentage is stored as TEXT, so numeric
     * sorting or comparison needs a cast. There is no data_row.
     */
    private fun createStaffAttendancePercentageTable(db: SQLiteDatabase?){
        db?.execSQL("CREATE TABLE $STAFF_ATTENDANCE_PERCENTAGE_TABLE (staff_id TEXT PRIMARY KEY,percentage TEXT NOT NULL,offline INTEGER DEFAULT 0 )")
    }

    /**
     * Same shape as staff_attendance_percentage, kept in its own table.
     */
    private fun createStaffModulesAttendancePercentageTable(db: SQLiteDatabase?){
        db?.execSQL("CREATE TABLE $STAFF_MODULES_ATTENDANCE_PERCENTAGE_TABLE (staff_id TEXT PRIMARY KEY,percentage TEXT NOT NULL,offline INTEGER DEFAULT 0 )")
    }

    /**
     * Keyed by a TEXT id; age_group_id is TEXT here, while the question tables use INTEGER.
     */
    private fun createAssessmentBasketTable(db:SQLiteDatabase?){
        db?.execSQL("CREATE TABLE $ASSESSMENT_BASKET_TABLE (id TEXT PRIMARY KEY,age_group_id TEXT NOT NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }

    /**
     * Writing "NULL" after a type only marks a column as nullable, so all four reference ids are
     * optional and data_row is the only required value besides the id.
     */
    private fun createAssessmentCommentTable(db:SQLiteDatabase?){
        db?.execSQL("CREATE TABLE $ASSESSMENT_COMMENT_TABLE (id TEXT PRIMARY KEY,learner_id TEXT  NULL,staff_id TEXT  NULL,franchisee_id TEXT  NULL,assessment_id TEXT  NULL,offline INTEGER DEFAULT 0,data_row TEXT NOT NULL)")
    }
}
