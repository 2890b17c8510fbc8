/*
 * Runs the first step of enrolling a learner, reading and writing the shared
 * DataManager.Factory.learnerInstance. When the view is created, saved dates are bound into it,
 * four spinners are filled from shared lookup lists with a placeholder at position 0, and click
 * handlers and spinner listeners are attached. Spinner choices go straight into the learner
 * instance, while text fields are copied only by saveState. On Next, formValid gates progress. If
 * the date of birth differs from currentDOB, the school's learners are fetched on a worker thread
 * and checked for the same date of birth. A match opens a confirmation dialog; otherwise saveState
 * runs and Step 2 is loaded.
 */
package za.org.zalvatro.fragments.MyLearners.EnrolLearner

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.util.Calendar

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.RaceType

/**
 * Every helper goes through requireView(), so they may only run while the fragment's view exists,
 * from onViewCreated until the view is destroyed.
 */
class EnrollLearnerStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * Holds the view inflated in onCreateView.
     */
    private var root: View? = null
    /**
     * The date of birth the user has already confirmed through the duplicate dialog. It starts
     * empty, and formValid rejects an empty date of birth, so the first valid Next always runs the
     * duplicate lookup.
     */
    var currentDOB = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.enrol_learner_step1, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Dates are bound before the spinners are filled. The spinners always start on their
        // placeholder, so earlier city, province, country or race choices are not pre-selected
        // here.
        databind()
        fetchCities()
        fetchProvinces()
        fetchCountries()
        fetchRaces()

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtDateOfEnrollment).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtStartDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.dob).setOnClickListener(this)

        // Listeners are attached only after every adapter has been set and positioned at 0.
        setOnItemSelectedListeners()
    }

    /**
     * Builds a dialog that only its own buttons can close. Close and Back only dismiss it, which
     * leaves the user on this step to correct the date of birth.
     */
    fun showDialog(text: String) {

        val builder = Dialog(context!!)
        val dialogView = LayoutInflater.from(context!!).inflate(R.layout.check_duplicate_layout, null)
        val close = dialogView.findViewById<ImageView>(R.id.close) as ImageView
        val topText = dialogView.findViewById<TextView>(R.id.topText)
        val submit = dialogView.findViewById(R.id.submit) as Button
        val back = dialogView.findViewById(R.id.back) as Button

        close.setOnClickListener{
            builder.dismiss()
        }

        back.setOnClickListener{
            builder.dismiss()
        }

        topText.text = text

        submit.setOnClickListener{
            // Remembers the confirmed date of birth, so that pressing Next again with the same
            // date skips the lookup.
            currentDOB = requireView().findViewById<TextView>(R.id.dob).text.toString()

            saveState()
            HomeScreen.homeScreen?.loadPage(EnrollLearnerStep2Fragment(), "Learner")
            builder.dismiss()
        }

        // Not cancelable, so a back press or an outside tap cannot dismiss the warning without a
        // choice being made.
        builder.setCancelable(false)
        // A transparent window background lets the inflated layout supply its own visible
        // background.
        builder.window!!.decorView.background = ColorDrawable(Color.TRANSPARENT)
        builder.setContentView(dialogView)
        builder.show()
    }

    /**
     * Throws if the current school has no id. The loader is created on the calling UI thread
     * before the worker starts.
     */
    private fun fetchLearners(dateOfBirth: String) {
        var schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.let { showloader(it) }

        thread {
            // The results replace the shared learnerSearchResults list, so other screens that read
            // it see this school's learners afterwards.
            DataFacade(activity).learnerRepository.findLearners(schoolId) { results ->
                DataManager.Factory.learnerSearchResults = results

                // The stored dates are reformatted in place with Utils.formatAppDate, so that
                // date_of_birth can be compared as text with the value shown in the dob view.
                DataManager.Factory.learnerSearchResults.forEach {
                    it.date_of_birth = Utils.formatAppDate(it.date_of_birth.toSafeString())
                    it.enrolled_at = Utils.formatAppDate(it.enrolled_at.toSafeString())
                    it.started_on = Utils.formatAppDate(it.started_on.toSafeString())
                }

                var dob = false
                var name = ""
                var surname = ""

                // The loop does not stop at the first hit, so when several learners share the date
                // of birth, the dialog names the last one in the list.
                for (research in DataManager.Factory.learnerSearchResults) {
                    if (dateOfBirth == research.date_of_birth) {
                        name = research.first_name
                        surname = research.last_name
                        dob = true
                    }
                }

                // Both branches post to the UI thread because this code runs in a callback reached
                // from the worker thread. If the fragment has no activity by then, neither the
                // dialog nor navigation happens.
                if (dob) {
                    activity?.runOnUiThread {
                        showDialog(name + " " + surname + " with the same date of birth already exists in this school.  Press NEXT to confirm and continue or BACK to correct.")
                    }
                } else {
                    activity?.runOnUiThread {
                        saveState()
                        HomeScreen.homeScreen?.loadPage(EnrollLearnerStep2Fragment(), "Learner")
                    }
                }
            }

            // Dismisses the loader from the worker thread once findLearners returns.
            dialog?.dismiss()
        }
    }


    /**
     * Shows the stored enrolment and start dates, falling back to Utils.today() when either is
     * empty. The date of birth is copied as it is, and may be empty.
     */
    private fun databind() {
        var enrolledat = DataManager.Factory.learnerInstance.enrolled_at
        if (enrolledat.isEmpty()) enrolledat = Utils.today()
        requireView().findViewById<TextView>(R.id.txtDateOfEnrollment).text = enrolledat

        var startedon = DataManager.Factory.learnerInstance.started_on
        if (startedon.isEmpty()) startedon = Utils.today()
        requireView().findViewById<TextView>(R.id.txtStartDate).text = startedon

        requireView().findViewById<TextView>(R.id.dob).text =
        DataManager.Factory.learnerInstance.date_of_birth

             }

    /**
     * Dispatches clicks from the Next button and the three date fields, all registered in
     * onViewCreated.
     */
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.btnNext -> {
                // formValid shows its own message on failure, so nothing further is done here when
                // it returns false.
                if (formValid()) {
                    val date = requireView().findViewById<TextView>(R.id.dob)
                    // only look for duplicate learners when the date of birth has changed
                    if (date.text.toString() != currentDOB)
                      fetchLearners(date.text.toString())
                    else {
                        // The date of birth is unchanged since it was confirmed, so the state is
                        // saved and Step 2 loads without another lookup.
                        saveState()
                        HomeScreen.homeScreen?.loadPage(EnrollLearnerStep2Fragment(), "Learner")
                    }
                }

            }

            R.id.txtDateOfEnrollment -> {
                val currentDate = Calendar.getInstance()
                // The enrolment date cannot be later than the moment the picker opens.
                val ldp = datepicker(requireView().findViewById<TextView>(R.id.txtDateOfEnrollment), activity!!)
                ldp.datePicker.maxDate = currentDate!!.timeInMillis

                ldp!!.show()


            }

            R.id.txtStartDate -> {
                // The start date has no minimum or maximum.
                datepicker(requireView().findViewById<TextView>(R.id.txtStartDate), activity!!).show()
            }

            R.id.dob -> {

                val ldp = datepicker(requireView().findViewById<TextView>(R.id.dob), activity!!)
                val c = Calendar.getInstance()

                // Caps the date of birth at yesterday. For example, if the picker is opened on the
                // 15th, the latest day the user can pick is the 14th.
                c.add(Calendar.DAY_OF_MONTH, -1)
                ldp.datePicker.maxDate = c!!.timeInMillis

                ldp!!.show()
            }

        }
    }

    /**
     * Every listener maps position 0, the placeholder, to null on the learner instance. Any other
     * position casts the selected item to its model type, which holds because each adapter is
     * built only from that type plus the placeholder.
     */
    private fun setOnItemSelectedListeners() {
        requireView().findViewById<Spinner>(R.id.citySpinner).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.Factory.learnerInstance.city = null
                    return
                }
                DataManager.Factory.learnerInstance.city = parent?.selectedItem as City
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Province works like city: an optional field that is nulled when the placeholder is
        // chosen.
        requireView().findViewById<Spinner>(R.id.provinceSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    id: Long
                ) {

                    if (position == 0) {
                        DataManager.Factory.learnerInstance.province = null
                        return
                    }

                    DataManager.Factory.learnerInstance.province =
                        parent?.selectedItem as Province
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        // The country of birth is required by formValid, but here it is only stored, or cleared on
        // the placeholder.
        requireView().findViewById<Spinner>(R.id.countrySpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View,
                    position: Int,
                    id: Long
                ) {

                    if (position == 0) {
                        DataManager.Factory.learnerInstance.country_of_birth = null
                        return
                    }

                    DataManager.Factory.learnerInstance.country_of_birth =
                        parent?.selectedItem as Country
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        // The race type is stored the same way and is also required by formValid.
        requireView().findViewById<Spinner>(R.id.raceSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    id: Long
                ) {

                    if (position == 0) {
                        DataManager.Factory.learnerInstance.birth_race = null
                        return
                    }

                    DataManager.Factory.learnerInstance.birth_race =
                        parent?.selectedItem as RaceType
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one message shows at a time:
     * date of birth, start date, country, race, then names. The enrolment date is not checked
     * because databind always fills it. City and province are optional.
     */
    private fun formValid(): Boolean {
        if (requireView().findViewById<TextView>(R.id.dob).text.toString().isEmpty()) {
            Toast.makeText(activity, getString(R.string.please_fill_in_the_fields_marked_with_the_star), Toast.LENGTH_SHORT).show()
            return false
        }
        if (requireView().findViewById<TextView>(R.id.txtStartDate).text.toString().isEmpty()) {
            Toast.makeText(activity, getString(R.string.please_fill_in_the_fields_marked_with_the_star), Toast.LENGTH_SHORT).show()
            return false
        }
        if (requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition == 0) {
            Toast.makeText(activity, getString(R.string.please_specify_the_country_of_birth), Toast.LENGTH_SHORT).show()
            return false
        }
        if (requireView().findViewById<Spinner>(R.id.raceSpinner).selectedItemPosition == 0) {
            Toast.makeText(activity, getString(R.string.please_specify_the_race_type), Toast.LENGTH_SHORT).show()
            return false
        }

        // The names are trimmed only when they are saved.
        val firstname = requireView().findViewById<EditText>(R.id.txtFirstName)
        val lastname = requireView().findViewById<EditText>(R.id.txtLastName)

        // The && chain short-circuits, so each name passes through validate with the
        // required-field message, first with validateRequired and then with isNotBlank. Validation
        // stops at the first check that fails.
        if (firstname.validate(getString(R.string.this_field_is_required)) { s -> s.validateRequired() }
            && firstname.validate(getString(R.string.this_field_is_required)) { s -> s.isNotBlank() }
            && lastname.validate(getString(R.string.this_field_is_required)) { s -> s.validateRequired() }
            && lastname.validate(getString(R.string.this_field_is_required)) { s -> s.isNotBlank() }
        ) {
            return true
        }
        return false
    }

    /**
     * Copies the view's values into the shared learner instance for the later steps. The first and
     * last names are trimmed, but the preferred name, saved as middle_name, is kept as typed.
     */
    fun saveState() {
        DataManager.Factory.learnerInstance.enrolled_at =
            requireView().findViewById<TextView>(R.id.txtDateOfEnrollment).text.toString()
        DataManager.Factory.learnerInstance.started_on =
            requireView().findViewById<TextView>(R.id.txtStartDate).text.toString()

        DataManager.Factory.learnerInstance.first_name =
            requireView().findViewById<EditText>(R.id.txtFirstName).text.toString().trim()
        DataManager.Factory.learnerInstance.middle_name =
            requireView().findViewById<EditText>(R.id.txtPreferredName).text.toString()
        DataManager.Factory.learnerInstance.last_name =
            requireView().findViewById<EditText>(R.id.txtLastName).text.toString().trim()

        // The gender stored is the label text of whichever radio button in rdGender is checked.
        val selectedOption =
            requireView().findViewById<RadioGroup>(R.id.rdGender).findViewById<RadioButton>(
                requireView().findViewById<RadioGroup>(R.id.rdGender).checkedRadioButtonId
            )
        DataManager.Factory.learnerInstance.gender = selectedOption.text.toString()
        DataManager.Factory.learnerInstance.date_of_birth =
            requireView().findViewById<TextView>(R.id.dob).text.toString()
        DataManager.Factory.learnerInstance.id_number =
            requireView().findViewById<EditText>(R.id.idno).text.toString()
        DataManager.Factory.learnerInstance.address =
            requireView().findViewById<EditText>(R.id.address).text.toString()
        DataManager.Factory.learnerInstance.zip_code =
            requireView().findViewById<EditText>(R.id.txtZipCode).text.toString()


    }

    /**
     * Copies the shared list before inserting the placeholder with id 0 at index 0, so the shared
     * cityList itself is unchanged. setSelection(0, false) starts the spinner on the placeholder
     * without animation.
     */
    private fun fetchCities() {
        val cities = DataManager.Factory.cityList.toMutableList()
        cities.add(0, City(0, "Select City"))
        val adapter = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item_province,
            cities
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.citySpinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0, false)
    }

    /**
     * Same pattern as the city spinner: the shared provinceList is copied, the placeholder is
     * inserted at index 0, and the spinner starts there.
     */
    private fun fetchProvinces() {
        val provinces = DataManager.Factory.provinceList.toMutableList()
        provinces.add(0, Province(0, "Select Province"))
        val adapter = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item_province,
            provinces
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.provinceSpinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0, false)
    }

    /**
     * Same pattern again. Leaving the spinner on its placeholder is what formValid rejects as a
     * missing country.
     */
    private fun fetchCountries() {
        val countries = DataManager.Factory.countryList.toMutableList()
        countries.add(0, Country(0, "Select Country of Birth"))
        val adapter = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item_province,
            countries
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.countrySpinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.countrySpinner).setSelection(0, false)
    }

    /**
     * Same pattern. Leaving the spinner on the placeholder at position 0 makes formValid reject
     * the form as missing a race type.
     */
    private fun fetchRaces() {
        val races = DataManager.Factory.raceTypeList.toMutableList()
        races.add(0, RaceType(0, "Select Race Type"))
        val adapter = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item_province,
            races
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.raceSpinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.raceSpinner).setSelection(0, false)
    }
}
