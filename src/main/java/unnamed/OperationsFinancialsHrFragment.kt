/*
 * Shows and edits a school's operating hours, operating days, financial figures and age-banded
 * learner fees, and shows a month grid of the school's calendar. onViewCreated draws the grid,
 * starts three background actions and wires every tappable view to onClick. bindControls copies
 * fields of the shared DataManager.Factory.schoolInstance into the inputs. bindAndUpdate parses
 * the inputs back into that same object before updateSchoolProfile starts the save. The calendar
 * field holds the month on screen; bindCalendar redraws it from dataset, and the grid adapter
 * calls saveCalendar with an edited SchoolCalendar.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.giraffe.R as GiraffeR
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.CalendarGridView
import za.org.zalvatro.common.android.SchoolCalendarGridViewAdapter
import za.org.zalvatro.common.android.alert
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.timepicker
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.Weekday

/**
 * Acts as its own click listener, so one onClick dispatches on the id of each wired view.
 */
class OperationsFinancialsHrFragment : Fragment(), View.OnClickListener {
    /**
     * Inflated layout kept from onCreateView; toggleView looks up views through it by resource
     * name.
     */
    var root: View? = null
    /**
     * Month on screen. previous_month and next_month shift it in place, and showSuccessDialog
     * tests it against term ranges. Its time of day and day of month come from when the fragment
     * was created.
     */
    private val calendar = Calendar.getInstance(Locale.ENGLISH)
    /**
     * Chooses the word "Operations" or "Financials" in the message of showSuccessDialog1; it is
     * set by the two tab buttons and starts true to match the tab shown first.
     */
    private var isOperationClicked = true
    /**
     * Display text rebuilt from scratch on each bindControls call, so earlier results do not
     * accumulate.
     */
    private var operatingDays = ""
    /**
     * Holidays, events and terms read by bindCalendar and showSuccessDialog; both treat null as no
     * data.
     */
    var dataset: SchoolCalendar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_school_profile_operations_hr, container, false)


        return root
    }

    /**
     * Order matters: bindCalendar runs first so the grid shows with empty holidays and events
     * before any fetch thread starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindCalendar()
        fetchSchoolsById()
        fetchCalendar()
        // Each of these views is routed to this fragment's onClick, which picks a branch by view
        // id.
        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnoperations).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnfinancials).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnUpdate_Operational).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.previous_month).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.next_month).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txttwoyrsbelow_learner_fee_effective_date)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtthreeyrsbelow_learner_fee_effective_date)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtfouryrsbelow_learner_fee_effective_date)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtfiveyrsbelow_learner_fee_effective_date)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtsixyrsbelow_learner_fee_effective_date)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtsevenyrsbelow_learner_fee_effective_date)
            .setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.previous_month).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.next_month).setOnClickListener(this)
        // Opens on the operations tab; this matches the initial value of isOperationClicked.
        requireView().findViewById<LinearLayout>(R.id.lloperations).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llfinancials).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_OpeningHours).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_Closing_Hourmon_Mon_Thurs)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_ClosingHours_Fri).setOnClickListener(this)
    }

    /**
     * Ids that match no branch fall through the when and do nothing, as does a null view.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            GiraffeR.id.btnBack -> activity?.onBackPressed()
            // The flag is set before toggleView so a later success dialog names the tab that was
            // active when Update was tapped.
            GiraffeR.id.btnoperations -> {
                isOperationClicked = true
                toggleView("operations")
            }
            GiraffeR.id.btnfinancials -> {
                isOperationClicked = false
                toggleView("financials")
            }
            // Nothing is validated first; bindAndUpdate parses the fields and throws on
            // non-numeric text in the numeric inputs.
            GiraffeR.id.btnUpdate_Operational -> {
                bindAndUpdate()
            }
            // Calendar.add rolls the year over, so going back from January gives December of the
            // previous year before the grid is redrawn.
            GiraffeR.id.previous_month -> {
                calendar.add(Calendar.MONTH, -1)
                bindCalendar()
            }
            GiraffeR.id.next_month -> {
                calendar.add(Calendar.MONTH, +1)
                bindCalendar()
            }
            // Each effective-date field opens a picker tied to that same field.
            GiraffeR.id.txttwoyrsbelow_learner_fee_effective_date -> {
                val dpd = datepicker(
                    requireView().findViewById<TextView>(R.id.txttwoyrsbelow_learner_fee_effective_date),
                    activity!!
                )
                // A fresh Calendar gives the current moment; it becomes minDate, so days before
                // today cannot be picked.
                val cals = Calendar.getInstance()
                dpd.datePicker.minDate = cals.timeInMillis
                dpd.show()
            }
            GiraffeR.id.txtthreeyrsbelow_learner_fee_effective_date -> {
                val dpd = datepicker(
                    requireView().findViewById<TextView>(R.id.txtthreeyrsbelow_learner_fee_effective_date),
                    activity!!
                )
                val cals = Calendar.getInstance()
                dpd.datePicker.minDate = cals.timeInMillis
                dpd.show()
            }
            GiraffeR.id.txtfouryrsbelow_learner_fee_effective_date -> {
                val dpd = datepicker(
                    requireView().findViewById<TextView>(R.id.txtfouryrsbelow_learner_fee_effective_date),
                    activity!!
                )
                val cals = Calendar.getInstance()
                dpd.datePicker.minDate = cals.timeInMillis
                dpd.show()
            }
            GiraffeR.id.txtfiveyrsbelow_learner_fee_effective_date -> {
                val dpd = datepicker(
                    requireView().findViewById<TextView>(R.id.txtfiveyrsbelow_learner_fee_effective_date),
                    activity!!
                )
                val cals = Calendar.getInstance()
                dpd.datePicker.minDate = cals.timeInMillis
                dpd.show()
            }
            GiraffeR.id.txtsixyrsbelow_learner_fee_effective_date -> {
                val dpd = datepicker(
                    requireView().findViewById<TextView>(R.id.txtsixyrsbelow_learner_fee_effective_date),
                    activity!!
                )
                val cals = Calendar.getInstance()
                dpd.datePicker.minDate = cals.timeInMillis
                dpd.show()
            }
            GiraffeR.id.txtsevenyrsbelow_learner_fee_effective_date -> {
                val dpd = datepicker(
                    requireView().findViewById<TextView>(R.id.txtsevenyrsbelow_learner_fee_effective_date),
                    activity!!
                )
                val cals = Calendar.getInstance()
                dpd.datePicker.minDate = cals.timeInMillis
                dpd.show()
            }
            // The three hour fields open a time picker bound to the tapped field, and
            // bindAndUpdate later reads back whatever text it leaves there.
            GiraffeR.id.tv_OpeningHours -> {
                val tpd = timepicker(
                    requireView().findViewById<TextView>(R.id.tv_OpeningHours),
                    activity!!
                )
                tpd.show()
            }
            GiraffeR.id.tv_Closing_Hourmon_Mon_Thurs -> {
                val tpd1 = timepicker(
                    requireView().findViewById<TextView>(R.id.tv_Closing_Hourmon_Mon_Thurs),
                    activity!!
                )
                tpd1.show()
            }
            GiraffeR.id.tv_ClosingHours_Fri -> {
                val tpd2 = timepicker(
                    requireView().findViewById<TextView>(R.id.tv_ClosingHours_Fri),
                    activity!!
                )
                tpd2.show()
            }


        }
    }

    /**
     * Highlights one tab and shows its panel. viewname must complete both a button id ("btn" +
     * name) and a layout id ("ll" + name); "operations" resolves to btnoperations and
     * lloperations.
     */
    private fun toggleView(viewname: String) {

        // Both tabs and both panels are reset first, so only the chosen one is highlighted and
        // visible afterwards, whatever the state was before.
        requireView().findViewById<Button>(R.id.btnoperations).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<Button>(R.id.btnfinancials).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<Button>(R.id.btnoperations).setTextColor(
            ContextCompat.getColor(
                activity!!,
                R.color.green_dark
            )
        )
        requireView().findViewById<Button>(R.id.btnfinancials).setTextColor(
            ContextCompat.getColor(
                activity!!,
                R.color.green_dark
            )
        )
        requireView().findViewById<LinearLayout>(R.id.lloperations).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llfinancials).visibility = View.GONE

        // The id is resolved by name at run time. If no resource has that name, getIdentifier
        // returns 0 and the safe calls below skip the highlight.
        val idbtn =
            root?.findViewById<Button>(
                resources.getIdentifier(
                    "btn$viewname",
                    "id",
                    activity?.packageName.toString()
                )
            )
        idbtn?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.green_dark))
        idbtn?.setTextColor(ContextCompat.getColor(activity!!, R.color.black_color))

        // The panel for the tab is resolved the same way and made visible; the other panel stays
        // hidden from the reset above.
        root?.findViewById<LinearLayout>(
            resources.getIdentifier(
                "ll$viewname",
                "id",
                activity?.packageName.toString()
            )
        )?.visibility =
            View.VISIBLE


    }

    /**
     * The school id is required up front; a null id throws here, before any loader is shown.
     */
    private fun fetchSchoolsById() {

        val tenantId = DataManager.Factory.schoolInstance.id!!
        // progress is null when the fragment has no activity. It is passed as is to the action,
        // which runs on a new thread so the call returns at once.
        val progress = activity?.showloader()

        thread(block = FetchSchoolsByIdAction(this, tenantId, progress))
    }

    /**
     * Fills every input from the shared schoolInstance. Internal, so code elsewhere in the module
     * can call it, and it needs the view to exist because requireView throws otherwise.
     */
    internal fun bindControls() {
        requireView().findViewById<EditText>(R.id.txtbreakeven).setText(
            DataManager.Factory.schoolInstance.break_even_fee.toSafeString()
        )
        requireView().findViewById<EditText>(R.id.txthourlylate).setText(
            DataManager.Factory.schoolInstance.hourly_late_or_early_fee.toSafeString()
        )
        // A missing franchisee record or missing upfront fee shows "0", whereas the other
        // franchisee fields go through toSafeString.
        requireView().findViewById<EditText>(R.id.txtunfronfeepaid).setText(
            (DataManager.Factory.schoolInstance.franchiseeDetails?.upfront_fee
                ?: "0").toString()
        )
        requireView().findViewById<EditText>(R.id.txtloanamount).setText(
            DataManager.Factory.schoolInstance.franchiseeDetails?.value_of_loan.toSafeString()
        )
        requireView().findViewById<EditText>(R.id.txtmonthlyrepayment).setText(
            DataManager.Factory.schoolInstance.franchiseeDetails?.monthly_repayment_amount.toSafeString()
        )
        // Hours are shown as stored text; bindAndUpdate writes the label text back unchanged.
        requireView().findViewById<TextView>(R.id.tv_OpeningHours).text =
            DataManager.Factory.schoolInstance.opening_hours_monday_to_friday.toSafeString()
        requireView().findViewById<TextView>(R.id.tv_Closing_Hourmon_Mon_Thurs).text =
            DataManager.Factory.schoolInstance.closing_hours_monday_to_thursday.toSafeString()
        requireView().findViewById<TextView>(R.id.tv_ClosingHours_Fri).text =
            DataManager.Factory.schoolInstance.closing_hours_friday.toSafeString()
        requireView().findViewById<EditText>(R.id.txttotalsalry).setText(
            DataManager.Factory.schoolInstance.total_salary.toSafeString()
        )
        // Uses the first fee row whose max_age is 2; other rows with the same age are ignored. A
        // non-empty renewed_effective_fees wins over fees. For example, fees 500 with
        // renewed_effective_fees null shows "500", and no matching row shows "0". The same rule
        // repeats below for ages 3 to 7.
        requireView().findViewById<EditText>(R.id.txttwoyrsbelow_learner_fee).setText(
            (DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 2 }?.let { fee ->
                if (fee.renewed_effective_fees.isNullOrEmpty())
                    fee.fees ?: 0
                else fee.renewed_effective_fees ?: 0
            } ?: 0).toString()
        )
        requireView().findViewById<EditText>(R.id.txtthreeyrsbelow_learner_fee).setText(
            (DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 3 }?.let { fee ->
                if (fee.renewed_effective_fees.isNullOrEmpty())
                    fee.fees ?: 0
                else fee.renewed_effective_fees ?: 0
            } ?: 0).toString()
        )
        requireView().findViewById<EditText>(R.id.txtfouryrsbelow_learner_fee).setText(
            (DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 4 }?.let { fee ->
                if (fee.renewed_effective_fees.isNullOrEmpty())
                    fee.fees ?: 0
                else fee.renewed_effective_fees ?: 0
            } ?: 0).toString()
        )
        requireView().findViewById<EditText>(R.id.txtfiveyrsbelow_learner_fee).setText(
            (DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 5 }?.let { fee ->
                if (fee.renewed_effective_fees.isNullOrEmpty())
                    fee.fees ?: 0
                else fee.renewed_effective_fees ?: 0
            } ?: 0).toString()
        )
        requireView().findViewById<EditText>(R.id.txtsixyrsbelow_learner_fee).setText(
            (DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 6 }?.let { fee ->
                if (fee.renewed_effective_fees.isNullOrEmpty())
                    fee.fees ?: 0
                else fee.renewed_effective_fees ?: 0
            } ?: 0).toString()
        )
        requireView().findViewById<EditText>(R.id.txtsevenyrsbelow_learner_fee).setText(
            (DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 7 }?.let { fee ->
                if (fee.renewed_effective_fees.isNullOrEmpty())
                    fee.fees ?: 0
                else fee.renewed_effective_fees ?: 0
            } ?: 0).toString()
        )

        // Effective dates come from the same first row per age and pass through
        // Utils.formatAppDate; bindAndUpdate reverses this with Utils.formatSysDate.
        requireView().findViewById<TextView>(R.id.txttwoyrsbelow_learner_fee_effective_date).text =
            Utils.formatAppDate(
                DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 2 }?.renewed_effective_date.toSafeString()
            )
        requireView().findViewById<TextView>(R.id.txtthreeyrsbelow_learner_fee_effective_date).text =
            Utils.formatAppDate(
                DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 3 }?.renewed_effective_date.toSafeString()
            )
        requireView().findViewById<TextView>(R.id.txtfouryrsbelow_learner_fee_effective_date).text =
            Utils.formatAppDate(
                DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 4 }?.renewed_effective_date.toSafeString()
            )
        requireView().findViewById<TextView>(R.id.txtfiveyrsbelow_learner_fee_effective_date).text =
            Utils.formatAppDate(
                DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 5 }?.renewed_effective_date.toSafeString()
            )
        requireView().findViewById<TextView>(R.id.txtsixyrsbelow_learner_fee_effective_date).text =
            Utils.formatAppDate(
                DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 6 }?.renewed_effective_date.toSafeString()
            )
        requireView().findViewById<TextView>(R.id.txtsevenyrsbelow_learner_fee_effective_date).text =
            Utils.formatAppDate(
                DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 7 }?.renewed_effective_date.toSafeString()
            )

        // operating_days is stored as JSON for Weekday. Each true flag adds a code, with a comma
        // before every code after M.
        operatingDays = ""
        // An empty stored value skips parsing, so the field shows an empty string.
        if (DataManager.Factory.schoolInstance.operating_days.toSafeString().length > 0) {
            val sure = Gson().fromJson<Weekday>(
                DataManager.Factory.schoolInstance.operating_days.toSafeString(),
                Weekday::class.java
            )
            if (sure.m)
                operatingDays += "M"
            if (sure.t)
                // If M is false the text starts with a comma, which the trims below remove. For m
                // false, t true and f true: ", T, F" becomes " T, F" and then "T, F".
                operatingDays += ", T"
            if (sure.w)
                operatingDays += ", W"
            if (sure.th)
                operatingDays += ", TH"
            if (sure.f)
                operatingDays += ", F"
        }
        // The same comma-separated codes are what bindAndUpdate parses back into a Weekday.
        requireView().findViewById<EditText>(R.id.tv_OperatingDay).setText(
            operatingDays.trimStart(',').trim()
        )
    }

    /**
     * Copies every input into the shared schoolInstance, then starts the save. Fields are written
     * one after another, so a parse failure partway through leaves the earlier fields already
     * changed in memory.
     */
    private fun bindAndUpdate() {
        val school = DataManager.Factory.schoolInstance
        // An empty field saves 0; any other non-integer text makes parseInt throw
        // NumberFormatException.
        school.hourly_late_or_early_fee =
            if (requireView().findViewById<EditText>(R.id.txthourlylate).text.toString().isEmpty()) 0 else Integer.parseInt(
                requireView().findViewById<EditText>(R.id.txthourlylate).text.toString()
            )
        // Loan and repayment inputs are kept only when a franchisee record exists; otherwise they
        // are dropped.
        if (DataManager.Factory.schoolInstance.franchiseeDetails != null)
            DataManager.Factory.schoolInstance.franchiseeDetails?.upfront_fee =
                Integer.parseInt(
                    requireView().findViewById<EditText>(R.id.txtunfronfeepaid).text.toString().ifEmpty { "0" }
                )
        if (DataManager.Factory.schoolInstance.franchiseeDetails != null)
            DataManager.Factory.schoolInstance.franchiseeDetails?.value_of_loan =
                if (requireView().findViewById<EditText>(R.id.txtloanamount).text.toString().isEmpty()) 0 else Integer.parseInt(
                    requireView().findViewById<EditText>(R.id.txtloanamount).text.toString()
                )
        if (DataManager.Factory.schoolInstance.franchiseeDetails != null)
            DataManager.Factory.schoolInstance.franchiseeDetails?.monthly_repayment_amount =
                if (requireView().findViewById<EditText>(R.id.txtmonthlyrepayment).text.toString().isEmpty()) 0 else Integer.parseInt(
                    requireView().findViewById<EditText>(R.id.txtmonthlyrepayment).text.toString()
                )

        // Hour labels are saved as displayed text, with no parsing or range check.
        DataManager.Factory.schoolInstance.opening_hours_monday_to_friday =
            requireView().findViewById<TextView>(R.id.tv_OpeningHours).text.toString()
        DataManager.Factory.schoolInstance.closing_hours_monday_to_thursday =
            requireView().findViewById<TextView>(R.id.tv_Closing_Hourmon_Mon_Thurs).text.toString()
        DataManager.Factory.schoolInstance.closing_hours_friday =
            requireView().findViewById<TextView>(R.id.tv_ClosingHours_Fri).text.toString()

        // Fees are written back to the first row with each max_age. If no row has that age, the
        // parsed value is dropped, but the field is still parsed. An empty field saves 0, as the
        // monthly repayment does; non-numeric text makes parseInt throw here.
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 2 }?.fees =
            Integer.parseInt(requireView().findViewById<EditText>(R.id.txttwoyrsbelow_learner_fee).text.toString().ifEmpty { "0" })
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 3 }?.fees =
            Integer.parseInt(requireView().findViewById<EditText>(R.id.txtthreeyrsbelow_learner_fee).text.toString().ifEmpty { "0" })
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 4 }?.fees =
            Integer.parseInt(requireView().findViewById<EditText>(R.id.txtfouryrsbelow_learner_fee).text.toString().ifEmpty { "0" })
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 5 }?.fees =
            Integer.parseInt(requireView().findViewById<EditText>(R.id.txtfiveyrsbelow_learner_fee).text.toString().ifEmpty { "0" })
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 6 }?.fees =
            Integer.parseInt(requireView().findViewById<EditText>(R.id.txtsixyrsbelow_learner_fee).text.toString().ifEmpty { "0" })
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 7 }?.fees =
            Integer.parseInt(requireView().findViewById<EditText>(R.id.txtsevenyrsbelow_learner_fee).text.toString().ifEmpty { "0" })

        // Splits the operating-days text into codes. For "M, T, TH" this gives ["M", " T", " TH"],
        // and each piece is trimmed and upper-cased when compared.
        val sert = requireView().findViewById<EditText>(R.id.tv_OperatingDay).text.toString()
            .trim(',') // Remove both leading and trailing ","
            .trim() // Remove both leading and trailing spaces
            .split(",")
        // Blank text, or only commas and spaces, leads to the else branch and clears
        // operating_days.
        if (sert.any { it.isNotBlank() }) {
            val daysOfWeek = arrayOf("M", "T", "W", "TH", "F")
            // Unknown codes, such as "S" or "MON", only raise a notice. The Weekday built below
            // still gets the valid codes.
            if (sert.any { daysOfWeek.indexOf(it.toUpperCase().trim()) < 0 }) {
                Toast.makeText(
                    activity,
                    "Invalid values in the operating days field will be ignored.",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
            // Each flag uses exact equality, so "TH" sets only th and never t. Duplicates such as
            // "M, M" just set m once.
            val weekday = Weekday(
                sert.any { it.toUpperCase().trim() == "M" },
                sert.any { it.toUpperCase().trim() == "T" },
                sert.any { it.toUpperCase().trim() == "W" },
                sert.any { it.toUpperCase().trim() == "TH" },
                sert.any { it.toUpperCase().trim() == "F" }
            )

            // serializeNulls keeps null fields in the JSON instead of leaving them out.
            val gson = GsonBuilder().serializeNulls().create()
            DataManager.Factory.schoolInstance.operating_days = gson.toJson(weekday)
        } else {
            DataManager.Factory.schoolInstance.operating_days = ""
        }

        // Writes back only to the first row with each age, like the fees. Rows missing for an age
        // lose the picked date.
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 2 }?.renewed_effective_date =
            Utils.formatSysDate(
                requireView().findViewById<TextView>(R.id.txttwoyrsbelow_learner_fee_effective_date).text.toString().toSafeString()
            )
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 3 }?.renewed_effective_date =
            Utils.formatSysDate(
                requireView().findViewById<TextView>(R.id.txtthreeyrsbelow_learner_fee_effective_date).text.toString().toSafeString()
            )
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 4 }?.renewed_effective_date =
            Utils.formatSysDate(
                requireView().findViewById<TextView>(R.id.txtfouryrsbelow_learner_fee_effective_date).text.toString().toSafeString()
            )
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 5 }?.renewed_effective_date =
            Utils.formatSysDate(
                requireView().findViewById<TextView>(R.id.txtfiveyrsbelow_learner_fee_effective_date).text.toString().toSafeString()
            )
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 6 }?.renewed_effective_date =
            Utils.formatSysDate(
                requireView().findViewById<TextView>(R.id.txtsixyrsbelow_learner_fee_effective_date).text.toString().toSafeString()
            )
        DataManager.Factory.schoolInstance.schoolFees?.firstOrNull { it.max_age == 7 }?.renewed_effective_date =
            Utils.formatSysDate(
                requireView().findViewById<TextView>(R.id.txtsevenyrsbelow_learner_fee_effective_date).text.toString().toSafeString()
            )

        // Replaces nulls with defaults just before the save: an empty string, 0, or the text
        // "NULL" for grow_id.
        DataManager.Factory.schoolInstance.contract_end_date =
            DataManager.Factory.schoolInstance.contract_end_date ?: ""
        DataManager.Factory.schoolInstance.operating_days =
            DataManager.Factory.schoolInstance.operating_days ?: ""
        DataManager.Factory.schoolInstance.region_id =
            DataManager.Factory.schoolInstance.region_id ?: 0
        DataManager.Factory.schoolInstance.grow_id =
            DataManager.Factory.schoolInstance.grow_id ?: "NULL"
        // Called last so the save sees every field written above.
        updateSchoolProfile()
    }

    private fun updateSchoolProfile() {

        // Same pattern as fetchSchoolsById: a null id throws at once, and the update action runs
        // on its own thread with the fragment and loader.
        val tenantId = DataManager.Factory.schoolInstance.id!!
        val progress = activity?.showloader()

        thread(block = UpdateSchoolProfileAction(this, tenantId, progress))
    }

    /**
     * Internal so other code can show it; it uses activity!! and throws if the fragment has no
     * activity.
     */
    internal fun showSuccessDialog1() {

        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = layoutInflater.inflate(R.layout.success_message, null)
        val popupWindow = Dialog(activity!!)
        val btClose = popupView.findViewById<Button>(GiraffeR.id.btnClose)
        // The message uses isOperationClicked, so it names the tab last chosen, for example
        // "Financials details has been updated successfully".
        popupView.findViewById<TextView>(R.id.tvMessage).text =
            (if (isOperationClicked) "Operations"
            else "Financials") + " details has been updated successfully"
        // Only this button closes the dialog, because setCancelable(false) below blocks back and
        // outside taps.
        btClose.setOnClickListener {
            popupWindow.dismiss()
        }
        // Attributes are copied from the window's current ones so only width, height and gravity
        // change.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(popupWindow.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // The title feature has to be requested before content is set, which is why this precedes
        // setContentView.
        popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE)
        popupWindow.setContentView(popupView)
        popupWindow.setCancelable(false)
        popupWindow.window?.attributes = layoutParams
        // Applied after the attributes, so the final size is full width and wrap-content height,
        // not the MATCH_PARENT height set above.
        popupWindow.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        popupWindow.show()
    }

    /**
     * Runs the calendar fetch the same way as the other loaders; until dataset is filled the grid
     * shows no holidays or events.
     */
    private fun fetchCalendar() {
        val tenantId = DataManager.Factory.schoolInstance.id!!
        val progress = activity?.showloader()

        thread(block = FetchCalendarAction(this, tenantId, progress))
    }

    /**
     * Redraws the month grid for the calendar field using dataset's holidays and events. It is
     * internal so it can be called again once dataset changes.
     */
    internal fun bindCalendar() {
        // English month name and year, for example "March 2024", for the header.
        val dateFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        val monthName = dateFormat.format(calendar.time)
        requireView().findViewById<TextView>(R.id.display_current_date).text =
            monthName

        val datesInMonth = ArrayList<Date>()

        // Works on a clone so that stepping through grid days never moves the displayed month.
        val currentDisplayCalendar = calendar.clone() as Calendar
        // Moves back from the 1st to the preceding Sunday. With SUNDAY as 1, a month starting on
        // Wednesday (4) moves back 3 days, and one starting on Sunday does not move.
        currentDisplayCalendar.set(Calendar.DAY_OF_MONTH, 1)
        //prepend empty cells
        currentDisplayCalendar.add(
            Calendar.DAY_OF_MONTH,
            -(currentDisplayCalendar[Calendar.DAY_OF_WEEK] - 1)
        )
        // Always 42 cells, six weeks of seven, so any month fits and the trailing cells spill into
        // the next month.
        while (datesInMonth.size < 42) {
            datesInMonth.add(currentDisplayCalendar.time)
            currentDisplayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        // Empty lists stand in for a null dataset so the adapter always gets non-null collections.
        val holidays = dataset?.holidays ?: ArrayList()
        val events = dataset?.events ?: ArrayList()
        // The adapter is given saveCalendar as a callback, so edits made in the grid go back
        // through saveCalendar.
        val adapter = SchoolCalendarGridViewAdapter(
            datesInMonth,
            calendar,
            holidays,
            events,
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
            activity!!,
            this@OperationsFinancialsHrFragment::saveCalendar
        )
        // Assigning a new adapter replaces the old grid contents on every redraw.
        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).adapter = adapter
    }

    ///Manage calendar
    private fun saveCalendar(calendar: SchoolCalendar) {
        // Takes the edited SchoolCalendar from the adapter callback and saves it on a background
        // thread with a loader, like the other actions.
        val tenantId = DataManager.Factory.schoolInstance.id!!
        val progress = activity?.showloader()
        thread(block = SaveCalendarAction(this, tenantId, calendar, progress))
    }

    /**
     * Internal, like showSuccessDialog1, with the same dialog setup and the same requirement for
     * an attached activity.
     */
    internal fun showSuccessDialog() {
        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = layoutInflater.inflate(R.layout.manage_calendar_success, null)
        val popupWindow = Dialog(activity!!)
        val btClose = popupView.findViewById<Button>(GiraffeR.id.btnClose)
        val tvMessage = popupView.findViewById<TextView>(R.id.tvMessage)
        // Picks the first term whose start and end dates, both inclusive, contain the displayed
        // calendar moment.
        val term = dataset?.terms?.firstOrNull {
            calendar.timeInMillis >= it.termStart.toDate().timeInMillis &&
                    calendar.timeInMillis <= it.termEnd.toDate().timeInMillis
        }
        // With no dataset, no terms or no matching term, the term part of the message is an empty
        // string.
        val termVal = term?.term ?: ""
        // The term value fills the placeholder in the your_calendar_has_been_updated string
        // resource.
        tvMessage.text = getString(R.string.your_calendar_has_been_updated, termVal)

        btClose.setOnClickListener {
            popupWindow.dismiss()
        }
        // Layout steps match showSuccessDialog1: copy attributes, then resize to full width and
        // wrap-content height.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(popupWindow.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // Requested before setContentView, for the same reason as in showSuccessDialog1.
        popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE)
        popupWindow.setContentView(popupView)
        popupWindow.setCancelable(false)
        popupWindow.window?.attributes = layoutParams
        popupWindow.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        popupWindow.show()
    }
}
