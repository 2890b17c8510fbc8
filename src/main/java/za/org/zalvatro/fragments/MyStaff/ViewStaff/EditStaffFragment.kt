/*
 * A screen for editing one staff member, working on its own copy of the shared staff record held
 * by DataManager.Factory. When the view is created, the copy's values are written into text
 * fields, radio buttons and dropdowns, and each dropdown writes its choice straight back into the
 * copy. Pressing save runs formValid, then saveState copies the text fields into the record, then
 * editStaff sends it through the staff repository on a worker thread. The result replaces the
 * shared record and the screen navigates back. The copy stays private to the fragment until that
 * callback runs.
 */
package za.org.zalvatro.fragments.MyStaff.ViewStaff

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.EmployeeType
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.QualificationType
import za.org.zalvatro.data.models.RaceType
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffPosition
import za.org.zalvatro.data.models.StaffRelationship

/**
 * Handles its own clicks, so the back, save and three date fields share one onClick dispatcher
 * keyed by view id.
 */
class EditStaffFragment : Fragment(), View.OnClickListener {

    /**
     * Data class copy of the shared staff instance, taken when the fragment is constructed. The
     * nullable text fields are passed through toSafeString, so later setText calls and trims work
     * on the converted values. Edits go to this copy, and the shared instance is only replaced in
     * the editStaff callback.
     */
    var staff: Staff =
        DataManager.Factory.staffInstance.copy(middle_name = DataManager.Factory.staffInstance.middle_name.toSafeString(),
            email_address = DataManager.Factory.staffInstance.email_address.toSafeString(),
            gender = DataManager.Factory.staffInstance.gender.toSafeString(),
            kin_email_address = DataManager.Factory.staffInstance.kin_email_address.toSafeString(),
            kin_contact_no = DataManager.Factory.staffInstance.kin_contact_no.toSafeString(),
            kin_address = DataManager.Factory.staffInstance.kin_address.toSafeString(),
            kin_zip_code = DataManager.Factory.staffInstance.kin_zip_code.toSafeString(),
            photo_url = DataManager.Factory.staffInstance.photo_url.toSafeString(),
            kin_name = DataManager.Factory.staffInstance.kin_name.toSafeString()
        )

    /**
     * Inflates the layout without attaching it, because the fragment manager attaches the returned
     * view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.my_staff_view_screen_03, container, false)
    }

    /**
     * The order of steps matters: fields are filled first, then dropdown adapters are set and
     * positioned, and listeners are attached only afterwards.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills the text and radio widgets from staff. It must run after the view exists, because
        // it uses requireView.
        databind()

        // Each fetch call sets a dropdown's adapter from a list already held in
        // DataManager.Factory and selects the entry matching staff. Nothing is loaded over the
        // network here.
        fetchPositionTypes()
        fetchEmploymentTypes()
        fetchQualificationTypes()
        fetchCountries()
        fetchRaces()
        fetchRelationshipTypes()
        fetchCities()
        fetchProvinces()

        // The date fields are TextViews that open pickers on click rather than taking typed input.
        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSave).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.dob).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtStartDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtSlaryEffectiveDate).setOnClickListener(this)

        // Spinner listeners mutate staff directly, so they are installed after the initial
        // selections have been made from staff.
        setOnItemSelectedListeners()

    }

    /**
     * Dispatches on the clicked view's id; a null view or an unknown id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            // Validation must pass before saveState reads the fields, and saveState must run
            // before editStaff sends staff, otherwise stale values would be posted.
            za.org.zalvatro.giraffe.R.id.btnSave -> if (formValid()){
                saveState()
                editStaff()

            }
            za.org.zalvatro.giraffe.R.id.dob -> {

                // The shared datepicker helper returns a dialog bound to the dob TextView, so the
                // picked date is written back into that view.
                val date = datepicker(requireView().findViewById(R.id.dob), requireActivity())

                val calendar = Calendar.getInstance()

                // Moves the calendar 15 days back from now, so the latest selectable birth date is
                // 15 days before today.
                calendar.add(Calendar.DATE, -15)

                date.datePicker.maxDate = calendar.timeInMillis

                date.show()

            }
            za.org.zalvatro.giraffe.R.id.txtStartDate -> {

                // The start date picker has no min or max bound.
                val date = datepicker(requireView().findViewById(R.id.txtStartDate), requireActivity())

                date.show()

            }
            za.org.zalvatro.giraffe.R.id.txtSlaryEffectiveDate -> {
                val date = datepicker(requireView().findViewById(R.id.txtSlaryEffectiveDate), requireActivity())

                // Takes the saved effective date, or the start date when none is set, formats it
                // with formatSysDate, and appends midnight so it parses with the yyyy-MM-dd
                // HH:mm:ss pattern. The !! means a string that fails to parse throws here.
                val salaryEffectiveDate =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("${Utils.formatSysDate(
                        (staff.salary_effective_date ?: staff.started_on).toString()
                    )} 00:00:00")!!.time

                // The picker cannot go earlier than midnight of that day, so a new salary
                // effective date is never before the current one or the start date.
                date.datePicker.minDate = salaryEffectiveDate

                date.show()

            }
        }
    }

    /**
     * Every listener copies the chosen item into staff as soon as the selection changes. saveState
     * later only needs to read the text fields and the relationship spinner. Empty
     * onNothingSelected bodies leave staff unchanged.
     */
    private fun setOnItemSelectedListeners() {
        (requireView().findViewById<Spinner>(R.id.countrySpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>?, v: View?, i: Int, p3: Long) {

                    // The selected item is cast to the model type the adapter was built from; a
                    // null parent makes the cast fail.
                    staff.country_of_birth = parent?.selectedItem as Country
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

            }


        (requireView().findViewById<Spinner>(R.id.raceSpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, i: Int, p3: Long) {

                    staff.birth_race = parent?.selectedItem as RaceType
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

            }

        (requireView().findViewById<Spinner>(R.id.positions)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    p3: Long
                ) {
                    // Choosing a position overwrites the salary field with that position's salary,
                    // so the typed salary is replaced whenever the position changes. With no
                    // salary the text is set from null.
                    staff.role_type = parent?.selectedItem as StaffPosition

                    (requireView().findViewById<EditText>(R.id.txtSalary)).setText(staff.role_type?.salary?.toString())

                }

                override fun onNothingSelected(p0: AdapterView<*>?) {


                }

            }


        (requireView().findViewById<Spinner>(R.id.qualifications)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    p3: Long
                ) {
                    staff.qualification_type = parent?.selectedItem as QualificationType

                }

                override fun onNothingSelected(p0: AdapterView<*>?) {


                }

            }

        (requireView().findViewById<Spinner>(R.id.employmentTypes)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    p3: Long
                ) {
                    staff.employment_type = parent?.selectedItem as EmployeeType

                    // The temporary flag is worked out from staff's employment_type and written
                    // to staff. A name containing "Temporary" sets it with true.toInt().
                    if ((staff.employment_type?.name ?: "").contains("Temporary") ) {
                        staff.is_temporary = true.toInt()
                    }else{
                        staff.is_temporary = false.toInt()
                    }

                }

                override fun onNothingSelected(p0: AdapterView<*>?) {


                }

            }

        (requireView().findViewById<Spinner>(R.id.citySpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    p3: Long
                ) {

                    // Position 0 is treated as no city, so kin_city is cleared instead of taking
                    // the first list item.
                    if (position == 0) {
                        staff.kin_city = null
                    } else {
                        staff.kin_city = parent?.selectedItem as City
                    }

                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }

            }

        (requireView().findViewById<Spinner>(R.id.provinceSpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    p3: Long
                ) {

                    // Unlike the city spinner, every position, including 0, is stored as the kin
                    // province.
                    staff.kin_province = parent?.selectedItem as Province

                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }

            }
    }

    /**
     * Pushes staff into the form. Female is also checked when gender is null or empty, so a new
     * record defaults to female, and male is checked only on an exact match with the male string
     * resource.
     */
    private fun databind() {
        (requireView().findViewById<EditText>(R.id.txt_staff_name)).setText(staff.first_name.toString())
        (requireView().findViewById<EditText>(R.id.txt_staff_last_name)).setText(
            staff.last_name.toString())

        (requireView().findViewById<EditText>(R.id.txtPreferredName)).setText(staff.middle_name.toString())
        (requireView().findViewById<TextView>(R.id.dob)).text = staff.date_of_birth

        (requireView().findViewById<TextView>(R.id.txtStartDate)).text = staff.started_on

        (requireView().findViewById<TextView>(R.id.txtSlaryEffectiveDate)).text = (staff.salary_effective_date ?: staff.started_on).toString()

        (requireView().findViewById<RadioButton>(R.id.rd_female)).isChecked =
            staff.gender == getString(R.string.female) || staff.gender.isNullOrEmpty()

        (requireView().findViewById<RadioButton>(R.id.rd_male)).isChecked =
            staff.gender == getString(R.string.male)

        (requireView().findViewById<EditText>(R.id.txtIDNumber)).setText(staff.id_number)

        (requireView().findViewById<EditText>(R.id.txtContact)).setText(staff.contact_no)

        (requireView().findViewById<EditText>(R.id.txtEmail)).setText(staff.email_address)

        (requireView().findViewById<EditText>(R.id.txtSalary)).setText(staff.contracted_salary.toString())

        (requireView().findViewById<EditText>(R.id.txtRelativeName)).setText(staff.kin_name)

        (requireView().findViewById<EditText>(R.id.txtRelativePhone)).setText(staff.kin_contact_no)

        (requireView().findViewById<EditText>(R.id.txtRelativeEmail)).setText(staff.kin_email_address)

        (requireView().findViewById<EditText>(R.id.address)).setText(staff.kin_address)

        (requireView().findViewById<EditText>(R.id.txtZipCode)).setText(staff.kin_zip_code)

        // An already confirmed record hides the confirm checkbox, and formValid then skips the
        // checkbox requirement because it checks visibility first.
        if(staff.is_confirmed.toBoolean()){
            (requireView().findViewById<CheckBox>(R.id.chkConfirm)).visibility = View.GONE
        }

    }

    /**
     * Copies the form's text widgets into staff. The spinner-driven fields are already set by the
     * listeners, except the relationship, which is read here.
     */
    private fun saveState() {
        staff.first_name = (requireView().findViewById<EditText>(R.id.txt_staff_name)).text.toString().trim()
        staff.last_name = (requireView().findViewById<EditText>(R.id.txt_staff_last_name)).text.toString().trim()
        staff.middle_name = (requireView().findViewById<EditText>(R.id.txtPreferredName)).text.toString().trim()
        staff.date_of_birth = (requireView().findViewById<TextView>(R.id.dob)).text.toString()
        staff.started_on = (requireView().findViewById<TextView>(R.id.txtStartDate)).text.toString()
        // Stores the label of the checked radio button in the gender group, so the stored value is
        // whatever text that button shows. That text is compared against the gender string
        // resources in databind.
        staff.gender = requireView().findViewById<RadioGroup>(R.id.rdGender).findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.rdGender).checkedRadioButtonId).text.toString()
        staff.id_number = (requireView().findViewById<EditText>(R.id.txtIDNumber)).text.toString()
        staff.contact_no = (requireView().findViewById<EditText>(R.id.txtContact)).text.toString()
        // The salary text is converted with String.toInt. formValid only checks that the field is
        // filled before this runs.
        staff.contracted_salary = (requireView().findViewById<EditText>(R.id.txtSalary)).text.toString().toInt()
        staff.email_address = (requireView().findViewById<EditText>(R.id.txtEmail)).text.toString().trim()

        staff.kin_name = (requireView().findViewById<EditText>(R.id.txtRelativeName)).text.toString()
        staff.kin_contact_no = (requireView().findViewById<EditText>(R.id.txtRelativePhone)).text.toString()
        staff.kin_email_address = (requireView().findViewById<EditText>(R.id.txtRelativeEmail)).text.toString()
        staff.kin_address = (requireView().findViewById<EditText>(R.id.address)).text.toString()
        staff.kin_zip_code = (requireView().findViewById<EditText>(R.id.txtZipCode)).text.toString()

        // The selected relationship replaces kin_relationship_type on staff.
        staff.kin_relationship_type =
            ((requireView().findViewById<Spinner>(R.id.relationships)).selectedItem as StaffRelationship)


        // The displayed date is converted with formatSysDate before storing. editStaff converts
        // the server's copy back with formatAppDate for display.
        staff.salary_effective_date =
            Utils.formatSysDate((requireView().findViewById<TextView>(R.id.txtSlaryEffectiveDate)).text.toString())

    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, each failure showing its
     * own toast or field error. Later validate calls are not made once an earlier one in the &&
     * chain returns false.
     */
    private fun formValid(): Boolean {

        // The checkbox is required only while it is visible, that is, for records not yet
        // confirmed.
        if ((requireView().findViewById<CheckBox>(R.id.chkConfirm)).visibility == View.VISIBLE){
            if(!(requireView().findViewById<CheckBox>(R.id.chkConfirm)).isChecked){
                Toast.makeText(activity, "Please select the checkbox", Toast.LENGTH_SHORT).show()
                return false
            }
        }

        if (((requireView().findViewById<TextView>(R.id.dob)).text.toString().isEmpty())) {
            Toast.makeText(
                activity,
                getString(R.string.please_fill_in_the_fields_marked_with_the_star),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        if (((requireView().findViewById<TextView>(R.id.txtStartDate)).text.toString().isEmpty())) {
            Toast.makeText(
                activity,
                getString(R.string.please_fill_in_the_fields_marked_with_the_star),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // Index 0 is the placeholder inserted by fetchRelationshipTypes, so this check keeps the
        // placeholder from being saved as the kin relationship.
        if (((requireView().findViewById<Spinner>(R.id.relationships)).selectedItemPosition == 0)) {
            Toast.makeText(
                activity,
                "Please select the relationship from the list",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }


        if (((requireView().findViewById<TextView>(R.id.txtSlaryEffectiveDate)).text.toString().isNullOrEmpty())) {
            Toast.makeText(
                activity,
                "Please select the effective date of salary",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // The relative's email is optional: it is validated only when something has been typed.
        if ((requireView().findViewById<EditText>(R.id.txtRelativeEmail)).text.toString().isNotEmpty()
            && !(requireView().findViewById<EditText>(R.id.txtRelativeEmail)).validate(
                "Enter a valid email address.",
                { text -> text.validateEmail() }
            )
        )
            return false


        // The required text fields are checked last: name, ID number, contact, salary and relative
        // name.
        return (requireView().findViewById<EditText>(R.id.txt_staff_name)).validate(
            getString(R.string.this_field_is_required),
            { text -> text.validateRequired() }
        )
                && (requireView().findViewById<EditText>(R.id.txtIDNumber)).validate(
            getString(R.string.this_field_is_required),
            { text -> text.validateRequired() }
        ) && (requireView().findViewById<EditText>(R.id.txtContact)).validate(
            getString(R.string.this_field_is_required),
            { text -> text.validateRequired() }
        ) && (requireView().findViewById<EditText>(R.id.txtSalary)).validate(
            getString(R.string.this_field_is_required),
            { text -> text.validateRequired() }
        )
                && (requireView().findViewById<EditText>(R.id.txtRelativeName)).validate(
            getString(R.string.this_field_is_required),
            { text -> text.validateRequired() }
        )

    }

    /**
     * Builds the position dropdown from the shared position list. The same adapter pattern with a
     * preselected id match repeats for each dropdown below.
     */
    private fun fetchPositionTypes() {
        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            DataManager.Factory.staffPositionList
        )

        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)
        (requireView().findViewById<Spinner>(R.id.positions)).adapter = positionAdapter

        // When the record has a role, the spinner is moved to the first list entry with the same
        // id, without animation.
        if(staff.role_type != null){

            val position = DataManager.Factory.staffPositionList.indexOfFirst {
                it.id == staff.role_type?.id
            }

            (requireView().findViewById<Spinner>(R.id.positions)).setSelection(position, false)

        }
    }

    /**
     * Same pattern for employment types. The preselected entry is the one the employment listener
     * later uses to set is_temporary.
     */
    private fun fetchEmploymentTypes() {
        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            DataManager.Factory.employeeTypeList
        )

        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)
        (requireView().findViewById<Spinner>(R.id.employmentTypes)).adapter = positionAdapter


        if(staff.employment_type != null){

            val position = DataManager.Factory.employeeTypeList.indexOfFirst {
                it.id == staff.employment_type?.id
            }

            (requireView().findViewById<Spinner>(R.id.employmentTypes)).setSelection(position, false)

        }

    }

    /**
     * Same pattern for qualification types, matched on staff.qualification_type id.
     */
    private fun fetchQualificationTypes(){
        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            DataManager.Factory.qualificationTypeList
        )

        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)
        (requireView().findViewById<Spinner>(R.id.qualifications)).adapter = positionAdapter

        if(staff.qualification_type != null){

            val position = DataManager.Factory.qualificationTypeList.indexOfFirst {
                it.id == staff.qualification_type?.id
            }

            (requireView().findViewById<Spinner>(R.id.qualifications)).setSelection(position, false)

        }
    }

    /**
     * Country dropdown, using the non-centred dropdown row layout, matched on country_of_birth id.
     */
    private fun fetchCountries(){
        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            DataManager.Factory.countryList
        )

        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        (requireView().findViewById<Spinner>(R.id.countrySpinner)).adapter = positionAdapter

        if(staff.country_of_birth != null){

            val position = DataManager.Factory.countryList.indexOfFirst {
                it.id == staff.country_of_birth?.id
            }

            (requireView().findViewById<Spinner>(R.id.countrySpinner)).setSelection(position, false)

        }
    }

    /**
     * Race dropdown, matched on birth_race id.
     */
    private fun fetchRaces(){
        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            DataManager.Factory.raceTypeList
        )

        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        (requireView().findViewById<Spinner>(R.id.raceSpinner)).adapter = positionAdapter

        if(staff.birth_race != null){

            val position =  DataManager.Factory.raceTypeList.indexOfFirst {
                it.id == staff.birth_race?.id
            }

            (requireView().findViewById<Spinner>(R.id.raceSpinner)).setSelection(position, false)

        }
    }

    /**
     * Works on a mutable copy of the shared relationship list, so inserting the placeholder leaves
     * DataManager.Factory's list untouched.
     */
    private fun fetchRelationshipTypes(){

        val relationshipTypes = DataManager.Factory.staffRelationshipList.toMutableList()

        // A placeholder with id 0 goes in at index 0. formValid rejects that position.
        relationshipTypes.add(0, StaffRelationship(0, "Relationship with Staff") )

        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            relationshipTypes
        )


        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        (requireView().findViewById<Spinner>(R.id.relationships)).adapter = positionAdapter
        // Offset by one for the placeholder entry at the top of the list
        (requireView().findViewById<Spinner>(R.id.relationships)).setSelection(
            DataManager.Factory.staffRelationshipList.indexOfFirst {
                // Matching uses kin_relationship_type_id. If no entry matches, indexOfFirst gives
                // -1, plus one gives 0, and the placeholder stays selected; a match at index 2
                // selects position 3.
                it.id == staff.kin_relationship_type_id
            }.plus(1)
        )


    }

    /**
     * City dropdown. Position 0 has special meaning in its listener, which stores null for it.
     */
    private fun fetchCities(){
        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            DataManager.Factory.cityList
        )


        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        (requireView().findViewById<Spinner>(R.id.citySpinner)).adapter = positionAdapter

        // Only a record that already has a kin city moves the selection; otherwise position 0
        // remains, which the listener maps to no city.
        if(staff.kin_city != null){

            val position = DataManager.Factory.cityList.indexOfFirst {
                it.id == staff.kin_city?.id
            }

            (requireView().findViewById<Spinner>(R.id.citySpinner)).setSelection(position, false)

        }
    }

    /**
     * Province dropdown, matched on kin_province id.
     */
    private fun fetchProvinces(){
        val positionAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province,
            DataManager.Factory.provinceList
        )

        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        (requireView().findViewById<Spinner>(R.id.provinceSpinner)).adapter = positionAdapter

        // When no kin province is set, the spinner keeps its default position, and the listener
        // stores whatever item is at that position.
        if(staff.kin_province != null){

            val position = DataManager.Factory.provinceList.indexOfFirst {
                it.id == staff.kin_province?.id
            }

            (requireView().findViewById<Spinner>(R.id.provinceSpinner)).setSelection(position, false)

        }
    }

    /**
     * Sends staff to the repository off the main thread and, in the callback, rebuilds the shared
     * instance for display before leaving the screen.
     */
    private fun editStaff() {
        // Requires staff to have a school with an id; the !! throws before any request is made
        // otherwise.
        val schoolID = staff.school?.id!!

        // Both spinner selections are read here on the main thread, before the worker thread
        // starts, and captured for use in the callback.
        val employmentType = (requireView().findViewById<Spinner>(R.id.employmentTypes)).selectedItem as EmployeeType
        val qualificationType = (requireView().findViewById<Spinner>(R.id.qualifications)).selectedItem as QualificationType

        // Shows a loader dialog when the fragment is attached; with no activity the dialog is null
        // and the save still runs.
        val dialog: Dialog? = activity?.showloader()

        // The repository call runs on a new thread, so the callback's UI work has to be posted
        // back with runOnUiThread.
        thread(start = true) {
            DataFacade(activity).staffRepository.editStaff(staff, schoolID) { data ->

                println(data)

                // The returned staff becomes the shared instance that other screens read.
                DataManager.Factory.staffInstance = data

                // Dates come back in the system format and are converted to the display format
                // with formatAppDate before other screens show them.
                DataManager.Factory.staffInstance.date_of_birth = Utils.formatAppDate(DataManager.Factory.staffInstance.date_of_birth)
                DataManager.Factory.staffInstance.started_on = Utils.formatAppDate(DataManager.Factory.staffInstance.started_on)
                DataManager.Factory.staffInstance.salary_effective_date = Utils.formatAppDate(DataManager.Factory.staffInstance.salary_effective_date)

                // Employment type, qualification type and school are set from local state rather
                // than taken from the response.
                DataManager.Factory.staffInstance.employment_type = employmentType
                DataManager.Factory.staffInstance.qualification_type = qualificationType
                // The school is a copy of the shared school instance, not the object the response
                // carried.
                DataManager.Factory.staffInstance.school = DataManager.Factory.schoolInstance.copy()

                // Navigation back is posted to the UI thread and only happens when the callback
                // runs.
                activity?.runOnUiThread { activity?.onBackPressed() }

            }

            // Dismisses the loader on the worker thread once the editStaff call returns.
            dialog?.dismiss()

        }
    }
}
