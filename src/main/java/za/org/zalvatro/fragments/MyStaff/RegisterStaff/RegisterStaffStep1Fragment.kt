/*
 * Collects the first page of a staff registration (names, dates, contact, salary and five dropdown
 * choices) and writes it into the shared DataManager.staffInstance. Each spinner is filled from a
 * DataManager list with a placeholder at index 0, and its selection listener copies the chosen
 * model into staffInstance, or null for the placeholder. Choosing a position rebuilds the
 * qualification spinner, dropping the "none" option for teachers. Pressing Next runs the checks in
 * a fixed order, copies the text fields into staffInstance and only then loads step 2 through
 * HomeScreen, so the next step reads the updated object.
 */
package za.org.zalvatro.fragments.MyStaff.RegisterStaff

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.util.Calendar

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Role
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.EmployeeType
import za.org.zalvatro.data.models.QualificationType
import za.org.zalvatro.data.models.RaceType
import za.org.zalvatro.data.models.StaffPosition

class RegisterStaffStep1Fragment () : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView; the other methods reach views through requireView() instead.
     */
    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.my_staff_view_screen_07, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Date fields are bound from staffInstance first, so a return to this step shows the
        // stored dates.
        databind()

        // Adapters must exist before the listeners below are attached, since each listener reads
        // its spinner's selectedItem.
        fetchPositionTypes()
        fetchEmploymentTypes()
        fetchQualificationTypes()
        fetchCountries()
        fetchRaces()

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.dob).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtStartDate).setOnClickListener(this)

        setOnItemSelectedListeners()
    }

    private fun databind()
    {
        requireView().findViewById<TextView>(R.id.dob).text = DataManager.staffInstance.date_of_birth
        // An empty stored start date falls back to Utils.today(); any non-empty stored value is
        // shown as it is.
        requireView().findViewById<TextView>(R.id.txtStartDate).text = with(DataManager.staffInstance.started_on) {
            if (isEmpty()) Utils.today() else this
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // State is saved only after every check passes, and navigation happens only after the
            // save.
            R.id.btnNext -> if (formValid()) {
                //save state into data bag
                saveState()

                HomeScreen.homeScreen?.loadPage(RegisterStaffStep2Fragment(), "Staff")
            }

            R.id.txtStartDate -> {
                // The picker dialog is built from the start-date text view by the datepicker
                // helper and has no date limit.
                val dialog = requireView().findViewById<TextView>(R.id.txtStartDate).datepicker(activity!!)
                dialog.show()
            }

            R.id.dob -> {
                val selectedDOB = requireView().findViewById<TextView>(R.id.dob).datepicker(activity!!)
                // staff must be at least 15 years old
                val maxDate = Calendar.getInstance()
                // The picker's latest date is today moved back fifteen years, so a picker opened
                // on any day offers no birth date after that same day fifteen years earlier.
                maxDate.add(Calendar.YEAR, -15)
                selectedDOB.datePicker.maxDate = maxDate.timeInMillis
                selectedDOB.show()
            }
        }
    }

    /**
     * Each listener maps index 0, the placeholder, to null and otherwise casts selectedItem to the
     * model type. The cast holds because each adapter is built from a list of that type.
     */
    private fun setOnItemSelectedListeners() {
        requireView().findViewById<Spinner>(R.id.countrySpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.staffInstance.country_of_birth = null
                } else {
                    DataManager.staffInstance.country_of_birth = parent?.selectedItem as Country
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        requireView().findViewById<Spinner>(R.id.raceSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.staffInstance.birth_race = null
                } else {
                    DataManager.staffInstance.birth_race = parent?.selectedItem as RaceType
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        requireView().findViewById<Spinner>(R.id.positions).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.staffInstance.role_type = null
                    // Resetting the position to the placeholder also empties the salary field.
                    requireView().findViewById<EditText>(R.id.txtSalary).setText("")
                } else {
                    DataManager.staffInstance.role_type = parent?.selectedItem as StaffPosition
                }

                //update spinner
                fetchQualificationTypesBasedOnStaffPosition()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        requireView().findViewById<Spinner>(R.id.qualifications).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.staffInstance.qualification_type = null
                } else {
                    DataManager.staffInstance.qualification_type = parent?.selectedItem as QualificationType
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        requireView().findViewById<Spinner>(R.id.employmentTypes).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.staffInstance.employment_type = null
                } else {
                    DataManager.staffInstance.employment_type = parent?.selectedItem as EmployeeType
                }

                // Every employment selection, the placeholder included, sets is_temporary to the
                // integer form of false.
                DataManager.staffInstance.is_temporary = false.toInt()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Checks run in order: the two dates, then the five spinners, then the text fields. The first
     * failure shows one message and returns false, so the user sees a single error at a time.
     */
    private fun formValid(): Boolean {
        if (requireView().findViewById<TextView>(R.id.dob).text.toString().isEmpty()) {
            Toast.makeText(
                activity,
                getString(R.string.please_fill_all_which_marked_with_the_red_star),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        if (requireView().findViewById<TextView>(R.id.txtStartDate).text.toString().isEmpty()) {
            Toast.makeText(
                activity,
                getString(R.string.please_fill_all_which_marked_with_the_red_star),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        // Index 0 is the inserted placeholder, so an index of 0 means no real choice was made.
        if (requireView().findViewById<Spinner>(R.id.positions).selectedItemPosition == 0) {
            Toast.makeText(
                activity,
                getString(R.string.please_specify_the_staff_position),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        if (requireView().findViewById<Spinner>(R.id.qualifications).selectedItemPosition == 0) {
            Toast.makeText(
                activity,
                getString(R.string.please_specify_the_qualification_type),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        if (requireView().findViewById<Spinner>(R.id.employmentTypes).selectedItemPosition == 0) {
            Toast.makeText(
                activity,
                getString(R.string.please_specify_the_employment_type),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        if (requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition == 0) {
            Toast.makeText(
                activity,
                getString(R.string.please_specify_the_country_of_birth),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        if (requireView().findViewById<Spinner>(R.id.raceSpinner).selectedItemPosition == 0) {
            Toast.makeText(
                activity,
                getString(R.string.please_specify_the_race_type),
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        with (requireView().findViewById<EditText>(R.id.txtFirstName)) {
            // Each text field must pass validateRequired and then isNotBlank, both with the same
            // message. Because of the short-circuit ||, the second check runs only when the first
            // passes.
            if (!validate(getString(R.string.this_field_is_required)) { it.validateRequired() } ||
                !validate(getString(R.string.this_field_is_required)) { it.isNotBlank() }) return false
        }

        with (requireView().findViewById<EditText>(R.id.txtLastName)) {
            if (!validate(getString(R.string.this_field_is_required)) { it.validateRequired() } ||
                !validate(getString(R.string.this_field_is_required)) { it.isNotBlank() }) return false
        }

        with (requireView().findViewById<EditText>(R.id.txtIDNumber)) {
            if (!validate(getString(R.string.this_field_is_required)) { it.validateRequired() } ||
                !validate(getString(R.string.this_field_is_required)) { it.isNotBlank() }) return false
        }

        with (requireView().findViewById<EditText>(R.id.txtContact)) {
            if (!validate(getString(R.string.this_field_is_required)) { it.validateRequired() } ||
                !validate(getString(R.string.this_field_is_required)) { it.isNotBlank() }) return false
        }

        with (requireView().findViewById<EditText>(R.id.txtSalary)) {
            if (!validate(getString(R.string.this_field_is_required)) { it.validateRequired() } ||
                !validate(getString(R.string.this_field_is_required)) { it.isNotBlank() }) return false
        }

        // Reached only when every date, spinner and text field passed.
        return  true
    }

    /**
     * Called only after formValid succeeds. Spinner choices are not copied here because the
     * listeners already wrote them into staffInstance.
     */
    private fun saveState() {
        with(DataManager.staffInstance) {
            started_on = requireView().findViewById<TextView>(R.id.txtStartDate).text.toString()
            first_name = requireView().findViewById<EditText>(R.id.txtFirstName).text.toString().trim()
            // The preferred-name field is stored as middle_name and, unlike the first and last
            // names, is not trimmed.
            middle_name = requireView().findViewById<EditText>(R.id.txtPreferredName).text.toString()
            last_name = requireView().findViewById<EditText>(R.id.txtLastName).text.toString().trim()
            // The checked button is found inside the gender group by checkedRadioButtonId, and its
            // displayed label becomes the stored gender.
            gender = requireView().findViewById<RadioGroup>(R.id.rdGender)
                .findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.rdGender)
                    .checkedRadioButtonId).text.toString()
            date_of_birth = requireView().findViewById<TextView>(R.id.dob).text.toString()
            id_number = requireView().findViewById<EditText>(R.id.txtIDNumber).text.toString()
            contact_no = requireView().findViewById<EditText>(R.id.txtContact).text.toString()
            contracted_salary = requireView().findViewById<EditText>(R.id.txtSalary).text.toString().toInt()
        }
    }

    private fun fetchPositionTypes()  {
        // Copying the list lets the placeholder be inserted without changing DataManager's shared
        // list.
        val filteredStaffPosition = DataManager.staffPositionList.toMutableList()
        // The placeholder has id 0 and sits at index 0, which the listeners and formValid treat as
        // "nothing chosen".
        filteredStaffPosition.add(0, StaffPosition(0,"Select Position"))

        val adapter = ArrayAdapter(
            activity!!, R.layout.custom_spinner_item_province,
            filteredStaffPosition
        )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)
        requireView().findViewById<Spinner>(R.id.positions).adapter = adapter
        // Starts on the placeholder with no animation.
        requireView().findViewById<Spinner>(R.id.positions).setSelection(0, false)
    }

    private fun fetchEmploymentTypes()  {
        val filteredEmployeeTypes = DataManager.employeeTypeList.toMutableList()
        filteredEmployeeTypes.add(0, EmployeeType(0,"Select Employment Type"))

        val adapter = ArrayAdapter(
            activity!!, R.layout.custom_spinner_item_province,
            filteredEmployeeTypes
        )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)
        requireView().findViewById<Spinner>(R.id.employmentTypes).adapter = adapter
        requireView().findViewById<Spinner>(R.id.employmentTypes).setSelection(0, false)
    }

    private fun fetchQualificationTypes() {
        val qualificationsList = DataManager.qualificationTypeList.toMutableList()
        qualificationsList.add(0, QualificationType(0, "Select Qualification Type"))

        val adapter = ArrayAdapter(
            activity!!, R.layout.custom_spinner_item_province,
            qualificationsList
        )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)
        requireView().findViewById<Spinner>(R.id.qualifications).adapter = adapter
        requireView().findViewById<Spinner>(R.id.qualifications).setSelection(0, false)
    }

    /**
     * The list is rebuilt from the full qualification list on each call, so "none" comes back when
     * the position changes away from a teacher.
     */
    private fun fetchQualificationTypesBasedOnStaffPosition() {
        val qualificationsList = DataManager.qualificationTypeList.toMutableList()
        qualificationsList.add(0, QualificationType(0, "Select Qualification Type"))

        // The match uses the spinner item's text, which the ArrayAdapter also shows.
        val spinnerSelectedItem = requireView().findViewById<Spinner>(R.id.positions).selectedItem.toString()

        // This is a case-insensitive substring test. For example, if Role.TEACHER's text is
        // "teacher", a position shown as "Head Teacher" matches and "Cleaner" does not.
        if(spinnerSelectedItem.toLowerCase().contains(Role.TEACHER.toString().toLowerCase())) {
            //teachers cannot have the "none" qualification
            qualificationsList.removeAll { it.name == getString(R.string.none) }

            val qualificationTypeSelected = DataManager.staffInstance.qualification_type?.name
            // A stored "none" qualification is cleared so that no removed option stays recorded in
            // staffInstance.
            if(qualificationTypeSelected == getString(R.string.none)) {
                with (DataManager.staffInstance) {
                    qualification_type = null
                }
            }
        }

        val adapter = ArrayAdapter(
            activity!!, R.layout.custom_spinner_item_province,
            qualificationsList
        )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)
        // Setting a new adapter discards the old selection, so it is restored below.
        requireView().findViewById<Spinner>(R.id.qualifications).adapter = adapter

        // The stored qualification is found again by id in the rebuilt list. With nothing stored,
        // the spinner shows the placeholder.
        if(DataManager.staffInstance.qualification_type != null) {
            requireView().findViewById<Spinner>(R.id.qualifications).setSelection(
                qualificationsList.indexOfFirst {
                    it.id == DataManager.staffInstance.qualification_type?.id
                },
                false
            )
        } else {
            requireView().findViewById<Spinner>(R.id.qualifications).setSelection(0, false)
        }
    }

    private fun fetchCountries() {
        val countryList = DataManager.countryList.toMutableList()
        countryList.add(0, Country(0, "Select Country of Birth"))

        val adapter = ArrayAdapter(
            activity!!, R.layout.custom_spinner_item_province,
            countryList
        )

        // Country and race use a different dropdown layout from the other three spinners.
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.countrySpinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.countrySpinner).setSelection(0, false)
    }

    private fun fetchRaces() {
        val raceList = DataManager.raceTypeList.toMutableList()
        // This placeholder label comes from a string resource, while the other spinners use
        // literal text.
        raceList.add(0, RaceType(0, getString(R.string.select_race_type)))

        val adapter = ArrayAdapter(
            activity!!, R.layout.custom_spinner_item_province,
            raceList
        )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.raceSpinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.raceSpinner).setSelection(0, false)
    }
}
