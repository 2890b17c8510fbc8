/*
 * Shared top-level values: user-facing error messages, SimpleDateFormat patterns, menu labels,
 * external links, fixed option lists for finance screens, and string prefixes. They are read by
 * name, and some list entries must stay spelled the same as labels returned by the enums in this
 * package.
 */
package za.org.zalvatro.common

const val API_ERROR_MESSAGE = "Something went wrong. Please contact support."
const val API_ERROR_WHEN_MESSAGE_EMPTY = "We are experiencing a technical error right now. Please try again later."
/**
 * Display pattern with a three-letter month; String.toDate() with no argument parses with it, so
 * its input must have this shape.
 */
const val APP_DATE_FORMAT = "dd-MMM-yyyy"
/**
 * Year-month-day pattern, which can be passed as the informat argument of String.toDate(informat).
 */
const val SYS_DATE_FORMAT = "yyyy-MM-dd"

// MODULES
const val SCHOOL_MENU = "School"
const val ASSESSMENT_MENU = "Assessment"
const val STAFF_MENU = "Staff"
const val LEARNER_MENU = "Learner"
const val ATTENDANCE_MENU = "Attendance"
const val BUSINESS_MENU = "Business"
const val MY_TOOLS_MENU = "tools"

const val TEACHER_JOB_DESCRIPTION_LINK = "https://app.example/nest/nest-resources/2"
const val PRINCIPAL_JOB_DESCRIPTION_LINK = "https://files.example/236/Principal-job-description.pdf?v=1616157149"
const val JOB_DESCRIPTION_LINK = "https://en.wikipedia.org/wiki/Job_description"

//help desks
const val GIRAFFE_HELP_DESK = "https://app.example/gas-portal/giraffe/helpdesk"
const val MEERKAT_HELP_DESK = "https://app.example/gas-portal/meerkat/helpdesk"
const val LION_HELP_DESK = "https://app.example/gas-portal/lion/helpdesk"

/**
 * "Subsidy" and "Other" match PaymentType and TargetIncomeCategory labels, but "School Fee"
 * differs from TargetIncomeCategory.FEE, which returns "Fees".
 */
val INCOME_TYPES = listOf("School Fee", "Subsidy", "Other")

/**
 * The last entry equals TargetExpenseCategory.EMI.apply() and "Other" equals
 * TargetExpenseCategory.OTHER.apply(), so keep these strings aligned when renaming either side.
 */
val EXPENSE_TYPES = listOf(
    "Salary",
    "Rent",
    "Food",
    "UIF",
    "Rates and Water",
    "Electricity, Gas and Paraffin",
    "Airtime and Other Telephone",
    "Transport and Fuel",
    "Cleaning Materials",
    "Office Supplies",
    "Outings",
    "Maintenance and Renovations",
    "Bank Charges",
    "Contingency / Savings",
    "Franchisee Salary",
    "Other",
    "Franchise Fee / Loan Repayment"
)

val PAYMENT_MODES = listOf(
    "EFT",
    "Cash",
    "Credit Card",
    "Debit Card",
    "Other"
)

val SUBSIDY_SOURCES = listOf(
    "DSD",
    "Other"
)

val DSD_REGISTRATION_STATUS = listOf(
    "Registered",
    "Not Registered",
    "Conditionally Registered",
    "Application Submitted",
    "Expired",
    "Application Denied"
)

//my tools
const val CURRICULUM = "curriculum"
const val MY_COURSE_URL = "https://sandbox.example/nest/articulate/term3week3"
const val MY_TRAINING_URL = "https://training.example"
const val MY_BOOKDASH_URL = "https://bookdash.org/books/"
const val MY_NALBALI_URL = "https://nalibali.org/"


/**
 * Inside this package the bare name LEARNER_ATTENDANCE means this constant; the enum entry of the
 * same name must be written as OfflineSync.LEARNER_ATTENDANCE. Each of these prefixes ends in an
 * underscore.
 */
const val LEARNER_ATTENDANCE = "prod_LEARNER_ATTENDANCE_"
const val TEMPORARY_ATTENDANCE = "prod_TEMPORARY_ATTENDANCE_"
const val SCHOOL_GENERAL = "prod_SCHOOL_GENERAL_"
const val LEARNER_PAYMENT = "prod_LEARNER_PAYMENT_"
const val LEARNER_ENROLL = "prod_LEARNER_ENROLL_"
const val TOPIC_USERID = "prod_TOPIC_"
