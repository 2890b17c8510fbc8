/*
 * Shows and edits a school's government compliance details, using DataManager.schoolInstance as
 * the shared record that every step reads. On view creation the fragment hides the other-subsidy
 * rows, fills both spinners, attaches listeners and click handlers, and then reloads the school by
 * id on a background thread. Once the school is loaded, it replaces the shared instance and is
 * bound to the views on the UI thread. Saving reads the form back into a copy held in
 * SchoolUpdateInstance, turns display dates back into system dates and empty numbers into 0, saves
 * through the school repository, and then makes that copy the shared instance.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.DSD_REGISTRATION_STATUS
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.School

/**
 * Implements View.OnClickListener so that a single onClick handles every tappable view, routing
 * each tap by view id.
 */
class ComplianceFragment : Fragment(), View.OnClickListener {

    /**
     * Holds the edited copy that bindAndUpdate builds and updateSchoolProfile saves; once a save
     * succeeds it becomes DataManager.schoolInstance. It starts as an empty School until the first
     * save attempt.
     */
    internal var SchoolUpdateInstance: School = School()

    //Initiate Paid Grant List Items's List
    private val PaidGrantList = arrayListOf<String>()

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_school_profile_compliance, container, false)
    }

    /**
     * Order matters here: both spinners get adapters before listeners are attached, and
     * fetchSchoolsById runs last so that bind can overwrite the initial selections with freshly
     * loaded data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These six other-subsidy views start hidden. bind still fills them, and the two date
        // views keep their click handlers, but while hidden they cannot be tapped.
        requireView().findViewById<TextView>(R.id.tv_eligible_for_other_subsidy_text).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_othersubsidy_startDate_text).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_othersubsidy_endDate_text).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.tv_eligible_for_other_subsidy).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_othersubsidy_startDate).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_othersubsidy_endDate).visibility = View.GONE

        fetchPaidGrant() //Load Paid Grant
        fetchSubsidySources() //Load DSD registration status
        setOnItemSelectedListeners()
        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnUpdate_compliance).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtStartDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_othersubsidy_startDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_othersubsidy_endDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCheckList).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvEffectiveDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvValidUntil).setOnClickListener(this)
        fetchSchoolsById()
    }

    /**
     * Any tap on a date view hands that same TextView to datepicker, so each picker is tied to the
     * field that was tapped. activity!! throws if the fragment is detached when the tap arrives.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btnBack -> {
                activity?.onBackPressed()
            }

            R.id.btnUpdate_compliance -> {
                // true means the screen closes once the save completes; a failed number check
                // returns before any save, so the screen stays open.
                bindAndUpdate(true)
            }

            R.id.txtDate -> {
                val dateQuarterly: TextView = requireView().findViewById<TextView>(R.id.txtDate)
                datepicker(dateQuarterly, activity!!).show()
            }

            R.id.txtStartDate -> {
                val dateQuarterly: TextView = requireView().findViewById<TextView>(R.id.txtStartDate)
                datepicker(dateQuarterly, activity!!).show()
            }

            R.id.tv_othersubsidy_startDate -> {
                val dateQuarterly: TextView = requireView().findViewById<TextView>(R.id.tv_othersubsidy_startDate)
                datepicker(dateQuarterly, activity!!).show()
            }

            R.id.tv_othersubsidy_endDate -> {
                val dateQuarterly: TextView = requireView().findViewById<TextView>(R.id.tv_othersubsidy_endDate)
                datepicker(dateQuarterly, activity!!).show()
            }

            // Saves without closing the screen and then opens the checklist page at once. The save
            // runs on a background thread, so the page can load before the save completes, and it
            // still loads when the number check stops the save. Nothing opens if
            // HomeScreen.homeScreen is null.
            R.id.tvCheckList -> {
                bindAndUpdate(false)
                val registrationChecklistFragment = RegistrationChecklistFragment()
                HomeScreen.homeScreen?.loadPage(registrationChecklistFragment, "")
            }

            R.id.tvEffectiveDate -> {
                val tvEffectiveDate = requireView().findViewById<TextView>(R.id.tvEffectiveDate)
                datepicker(tvEffectiveDate, activity!!).show()
            }

            R.id.tvValidUntil -> {
                val tvValidUntil = requireView().findViewById<TextView>(R.id.tvValidUntil)
                datepicker(tvValidUntil, activity!!).show()
            }
        }
    }

    /**
     * The spinner entries come from DSD_REGISTRATION_STATUS, and bind selects one by indexOf on
     * that list, so a stored dsd_status selects an entry only when it exactly matches that entry's
     * text.
     */
    private fun fetchSubsidySources() {
        //Load items
        val adapter = ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item, DSD_REGISTRATION_STATUS)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner: Spinner = requireView().findViewById(R.id.dsd_registered_Spinner)
        spinner.adapter = adapter
    }

    /**
     * Both listeners write the enabled state and colour of tvCheckList, so whichever spinner
     * reported a selection last decides it. txtStartDate is enabled in both branches.
     */
    private fun setOnItemSelectedListeners() {

        val paidGrantSpinner: Spinner = requireView().findViewById(R.id.paidGrantSpinner)
        paidGrantSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is "No" in the list built by fetchPaidGrant, so an unpaid grant greys
                // out and disables the checklist link.
                if (position == 0) {
                    requireView().findViewById<TextView>(R.id.txtStartDate).isEnabled =
                        true
                    requireView().findViewById<TextView>(R.id.tvCheckList).isEnabled = false
                    requireView().findViewById<TextView>(R.id.tvCheckList).setTextColor(
                        resources.getColorStateList(
                            R.color.dark_gray_color
                        )
                    )
                } else {
                    requireView().findViewById<TextView>(R.id.txtStartDate).isEnabled =
                        true
                    requireView().findViewById<TextView>(R.id.tvCheckList).isEnabled = true
                    requireView().findViewById<TextView>(R.id.tvCheckList).setTextColor(
                        resources.getColorStateList(
                            R.color.black_color
                        )
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val dsdRegisteredSpinner: Spinner = requireView().findViewById(R.id.dsd_registered_Spinner)
        dsdRegisteredSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Position 0 is the first entry of DSD_REGISTRATION_STATUS; selecting it disables
                // the checklist link, and any other entry enables it.
                if (position == 0) {

                    requireView().findViewById<TextView>(R.id.tvCheckList).isEnabled = false
                    requireView().findViewById<TextView>(R.id.tvCheckList).setTextColor(
                        resources.getColorStateList(
                            R.color.dark_gray_color
                        )
                    )
                } else {

                    requireView().findViewById<TextView>(R.id.tvCheckList).isEnabled = true
                    requireView().findViewById<TextView>(R.id.tvCheckList).setTextColor(
                        resources.getColorStateList(
                            R.color.black_color
                        )
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Clearing before addAll stops repeat calls from duplicating entries. The positions are fixed
     * as "No" = 0 and "Yes" = 1, and bindAndUpdate saves the selected text, so a stored "Yes" is
     * found again at position 1.
     */
    private fun fetchPaidGrant() {
        PaidGrantList.clear()
        PaidGrantList.addAll(listOf("No", "Yes"))
        val adapter = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item_province,
            PaidGrantList
        )
        // The drop-down rows use a custom layout that differs from the one used for the closed
        // spinner.
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        val spinner: Spinner = requireView().findViewById(R.id.paidGrantSpinner)
        spinner.adapter = adapter

        // The initial paid-grant selection comes from the school instance cached at view creation;
        // bind() sets it again from the refreshed instance loaded in fetchSchoolsById.
        if (DataManager.schoolInstance.schollcompliences?.is_dsd_grant_paid != null) {
            val SetPosition =
                PaidGrantList.indexOf(DataManager.schoolInstance.schollcompliences?.is_dsd_grant_paid)
            spinner.setSelection(SetPosition)
        } else {
            spinner.setSelection(0)
        }
    }

    /**
     * The id is read with !!, so a shared school without an id throws before the loader appears.
     * The loader is shown on the calling thread and dismissed on the worker thread only after
     * getSchoolById returns.
     */
    private fun fetchSchoolsById() {
        val schoolIdInt = DataManager.schoolInstance.id!!

        // show loader
        val loader: Dialog? = activity?.showloader()

        thread {
            val dataManager = DataFacade(activity)
            val schoolRepository =
                dataManager.schoolRepository
            // A null result shows the offline prompt and returns, leaving the shared instance and
            // the views as they were.
            schoolRepository.getSchoolById(schoolIdInt) { schoolGetInstance ->

                if (schoolGetInstance == null) {
                    activity?.showOfflineConfirmation()
                    return@getSchoolById
                }

                // The shared instance is replaced before bind is posted, because bind reads only
                // DataManager.schoolInstance.
                DataManager.schoolInstance = schoolGetInstance

                // bind the loaded school data to the views
                activity?.runOnUiThread {
                    // Views may only be changed on the main thread, so binding is posted there
                    // from the repository callback.
                    bind()
                }
            }

            // hide loader
            loader?.dismiss()

        }

    }

    /**
     * Enables the editable fields and copies each compliance value into its view. Null values go
     * through toSafeString, and stored dates pass through Utils.formatAppDate for display;
     * bindAndUpdate reverses this with Utils.formatSysDate when saving.
     */
    internal fun bind() {

        val dateEffective: TextView = requireView().findViewById<TextView>(R.id.tvEffectiveDate)
        dateEffective.isEnabled = true

        val txtSchoolCapacity: EditText = requireView().findViewById<EditText>(R.id.txtSchoolCapacity)
        txtSchoolCapacity.isEnabled = true

        val tvValidUntil: TextView = requireView().findViewById<TextView>(R.id.tvValidUntil)
        // The expiry date can be edited only when dsd_status is exactly "Registered"; a different
        // status, a null status or missing compliance data leaves it disabled.
        tvValidUntil.isEnabled =
            DataManager.schoolInstance.schollcompliences?.dsd_status == "Registered"

        val txtDSDGrant: EditText = requireView().findViewById<EditText>(R.id.txtDSDGrant)
        txtDSDGrant.isEnabled = true

        val txtAmount: EditText = requireView().findViewById<EditText>(R.id.txtAmount)
        txtAmount.isEnabled = true

        val txtTotalLearner: EditText = requireView().findViewById<EditText>(R.id.txtTotalLearner_Grant)
        txtTotalLearner.isEnabled = true

        val paidGrantSpinner: Spinner = requireView().findViewById(R.id.paidGrantSpinner)
        paidGrantSpinner.isEnabled = true
        // Reselects the paid-grant spinner from the reloaded instance. A null value falls back to
        // position 0 ("No"), and "Yes" selects position 1.
        paidGrantSpinner.setSelection(
            DataManager.schoolInstance.schollcompliences?.is_dsd_grant_paid?.let { PaidGrantList.indexOf(it) } ?: 0
        )

        val txtStartDate: TextView = requireView().findViewById<TextView>(R.id.txtStartDate)
        txtStartDate.isEnabled = true

        //Set Items Data
        requireView().findViewById<EditText>(R.id.txtNPORegNo).setText(
            (DataManager.schoolInstance.schollcompliences?.npo_registration_number).toSafeString()
        )

        requireView().findViewById<TextView>(R.id.txtDate).setText(
            Utils.formatAppDate(
                (DataManager.schoolInstance.schollcompliences?.npo_registration_date).toSafeString()
            )
        )

        // The status is looked up by its text in DSD_REGISTRATION_STATUS, the same list that fills
        // this spinner.
        requireView().findViewById<Spinner>(R.id.dsd_registered_Spinner)
            .setSelection(DSD_REGISTRATION_STATUS.indexOf((DataManager.schoolInstance.schollcompliences?.dsd_status).toSafeString()))

        requireView().findViewById<TextView>(R.id.tvEffectiveDate).setText(
            Utils.formatAppDate(
                (DataManager.schoolInstance.schollcompliences?.effective_date).toSafeString()
            )
        )

        requireView().findViewById<TextView>(R.id.tvValidUntil).setText(
            Utils.formatAppDate(
                (DataManager.schoolInstance.schollcompliences?.expiry_date).toSafeString()
            )
        )


        requireView().findViewById<EditText>(R.id.txtSchoolCapacity)
            .setText((DataManager.schoolInstance?.capacity).toSafeString())

        requireView().findViewById<EditText>(R.id.txtDSDGrant).setText(
            (DataManager.schoolInstance.schollcompliences?.dsd_grant_approved).toSafeString()
        )

        requireView().findViewById<EditText>(R.id.txtAmount).setText(
            (DataManager.schoolInstance.schollcompliences?.amount).toSafeString()
        )

        requireView().findViewById<EditText>(R.id.txtTotalLearner_Grant).setText(
            (DataManager.schoolInstance.schollcompliences?.number_of_childrens_registration).toSafeString()
        )

        requireView().findViewById<TextView>(R.id.txtStartDate).setText(
            Utils.formatAppDate(
                (DataManager.schoolInstance.schollcompliences?.dsd_grant_start_date).toSafeString()
            )
        )

        // A value of 1 shows "Yes"; any other value, including 0, null or missing compliance data,
        // shows "No".
        requireView().findViewById<EditText>(R.id.tv_eligible_for_other_subsidy).setText(
            if (DataManager.schoolInstance.schollcompliences?.is_eligible_for_other_subsidy == 1) {
                "Yes"
            } else {
                "No"
            }
        )

        requireView().findViewById<TextView>(R.id.tv_othersubsidy_startDate).setText(
            Utils.formatAppDate(
                (DataManager.schoolInstance.schollcompliences?.other_subsidy_start_date).toSafeString()
            )
        )

        requireView().findViewById<TextView>(R.id.tv_othersubsidy_endDate).setText(
            Utils.formatAppDate(
                (DataManager.schoolInstance.schollcompliences?.other_subsidy_end_date).toSafeString()
            )
        )

        // Enabled without regard to either spinner. The spinner listeners can change it again when
        // their selection events arrive.
        requireView().findViewById<TextView>(R.id.tvCheckList).isEnabled = true
    }

    /**
     * Runs validation, copying, form reading, default filling and saving in that order. finish is
     * passed on unchanged to updateSchoolProfile.
     */
    private fun bindAndUpdate(finish: Boolean) {

        // Checks capacity, amount and learner count in that order. The first field that is
        // non-empty but does not parse as an Int gets an error and focus. For example, "12a"
        // fails, "99999999999" fails because it exceeds the Int range, and "" passes and is saved
        // as 0.
        val invalidNumberField = listOf(R.id.txtSchoolCapacity, R.id.txtAmount, R.id.txtTotalLearner_Grant)
            .map { requireView().findViewById<EditText>(it) }
            .firstOrNull { it.text.isNotEmpty() && it.text.toString().toIntOrNull() == null }
        if (invalidNumberField != null) {
            invalidNumberField.error = "Enter a whole number"
            invalidNumberField.requestFocus()
            return
        }

        // copy school instance to update instance

        SchoolUpdateInstance = DataManager.schoolInstance.copy()

        // Every compliance write goes through ?., so when schollcompliences is null those fields
        // are skipped and only capacity and the defaults below change.
        SchoolUpdateInstance.schollcompliences?.npo_registration_number = requireView().findViewById<EditText>(R.id.txtNPORegNo).text.toString()
        // formatSysDate turns the displayed date back into the system format, which is the reverse
        // of formatAppDate in bind.
        SchoolUpdateInstance.schollcompliences?.npo_registration_date = Utils.formatSysDate(requireView().findViewById<TextView>(R.id.txtDate).text.toString())
        // The spinner's selected text is stored as is, so bind can find it again with indexOf.
        SchoolUpdateInstance.schollcompliences?.dsd_status = requireView().findViewById<Spinner>(R.id.dsd_registered_Spinner).selectedItem.toString()
        SchoolUpdateInstance.schollcompliences?.effective_date = Utils.formatSysDate(requireView().findViewById<TextView>(R.id.tvEffectiveDate).text.toString())
        SchoolUpdateInstance.schollcompliences?.expiry_date = Utils.formatSysDate(requireView().findViewById<TextView>(R.id.tvValidUntil).text.toString())


        // An empty field saves as 0; other text was checked above to parse as an Int. For example,
        // "1200" becomes 1200.
        SchoolUpdateInstance.capacity = if (requireView().findViewById<EditText>(R.id.txtSchoolCapacity).text.isEmpty()) {
            0
        } else {
            requireView().findViewById<EditText>(R.id.txtSchoolCapacity).text.toString().toInt()
        }

        SchoolUpdateInstance.schollcompliences?.dsd_grant_approved = requireView().findViewById<EditText>(R.id.txtDSDGrant).text.toString()
        // Same rule as capacity: an empty field becomes 0, and any other text has already been
        // checked to parse as an Int.
        SchoolUpdateInstance.schollcompliences?.amount = if (requireView().findViewById<EditText>(R.id.txtAmount).text.isEmpty()) {
            0
        } else {
            requireView().findViewById<EditText>(R.id.txtAmount).text.toString().toInt()
        }

        SchoolUpdateInstance.schollcompliences?.number_of_childrens_registration = if (requireView().findViewById<EditText>(R.id.txtTotalLearner_Grant).text.isEmpty()) {
            0
        } else {
            requireView().findViewById<EditText>(R.id.txtTotalLearner_Grant).text.toString().toInt()
        }

        // Saved as the text "No" or "Yes", which is the form fetchPaidGrant and bind look up by
        // indexOf.
        SchoolUpdateInstance.schollcompliences?.is_dsd_grant_paid = requireView().findViewById<Spinner>(R.id.paidGrantSpinner).selectedItem.toString()
        SchoolUpdateInstance.schollcompliences?.dsd_grant_start_date = Utils.formatSysDate(requireView().findViewById<TextView>(R.id.txtStartDate).text.toString())


        // fill missing values with defaults before saving
        SchoolUpdateInstance.contract_end_date = SchoolUpdateInstance.contract_end_date ?: ""

        SchoolUpdateInstance.operating_days = SchoolUpdateInstance.operating_days ?: ""

        SchoolUpdateInstance.region_id = SchoolUpdateInstance.region_id ?: 0

        // Unlike the other defaults, a missing grow_id becomes the four-letter text "NULL" rather
        // than an empty value. Existing non-null values are kept.
        SchoolUpdateInstance.grow_id = SchoolUpdateInstance.grow_id ?: "NULL"

        // save school profile
        updateSchoolProfile(finish)
    }

    /**
     * Saves SchoolUpdateInstance under the id of the current shared school. The callback ignores
     * its data argument, makes the edited copy the shared instance, shows the success dialog on
     * the UI thread and goes back when finish is true. The loader is dismissed after saveSchool
     * returns.
     */
    private fun updateSchoolProfile(finish: Boolean) {
        val schoolIdInt = DataManager.schoolInstance.id!!

        // show loader
        val loader: Dialog? = activity?.showloader()

        thread {

            val dataManager = DataFacade(activity)
            val schoolRepository =
                dataManager.schoolRepository
            schoolRepository.saveSchool(
                schoolIdInt,
                SchoolUpdateInstance) { data ->

                // refresh data with the updated instance
                DataManager.schoolInstance = SchoolUpdateInstance

                // prompt success dialog
                val activity = activity
                // activity is captured once in a local val, so the UI-thread lambda refers to a
                // single non-null reference when it calls onBackPressed.
                activity?.runOnUiThread {
                    // The dialog is created with the activity as its context, so it stays on
                    // screen after going back pops this fragment.
                    showSuccessDialog()

                    // With finish true the screen closes after the save; with false it stays
                    // open. Going back pops the fragment, so it runs on the UI thread.
                    if (finish == true) {
                        activity.onBackPressed()
                    }
                }
            }

            // hide loader
            loader?.dismiss()

        }
    }

    //Initiate Dialog Instance for showing succes message in Form Submit
    internal fun showSuccessDialog() {
        // If activity is null, the cast to the non-null LayoutInflater type throws.
        val li =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null root, the layout's own root layout parameters are ignored; the window size
        // is set further down.
        val view: View = li.inflate(R.layout.success_message, null)
        val dialog = Dialog(activity!!)
        val closeBtn: Button = view.findViewById(R.id.btnClose)
        val titleTxt: TextView = view.findViewById(R.id.tvMessage)
        titleTxt.text = "Government Compliance details has been updated successfully"

        // Because the dialog is made non-cancelable, this button is the only way to close it.
        closeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        // Copies the current window attributes and asks for a full-screen, centred window. The
        // setLayout call after setAttributes then changes the height to WRAP_CONTENT, so the
        // dialog ends up full width and as tall as its content.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        // Window features must be requested before setContentView; requesting one afterwards
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.setAttributes(lp)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
