/*
 * Edits an existing learner record on a form with learner details and three caregiver sections:
 * primary, secondary and additional. The fragment copies DataManager.learnerInstance into its own
 * learner, fills the edit_learner layout from it in databind, and fills the spinners from
 * DataManager lists. Spinner listeners write choices into learner as soon as they are made. Text
 * fields, radio buttons and caregiver sections are read back only when Save runs formValid, then
 * saveState, then editLearner. Caregiver views are found by ids built from a section prefix at
 * runtime, so the layout ids must follow patterns such as secondary_txtName and
 * secondarycitySpinner.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.util.Calendar

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.giraffe.R as FlavorR
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.CareGiver
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerRelationship
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.RaceType

/**
 * The fragment is the click listener for every view registered in onViewCreated, and onClick
 * routes each click by view id.
 */
class EditLearnerFragment : Fragment(), View.OnClickListener {

    /**
     * Built once, when the fragment is constructed, so DataManager.learnerInstance must already
     * hold the learner to edit. The listed string fields pass through toSafeString, while city_id,
     * province_id and enrolled_fees are passed as they are. The form reads from this object, the
     * spinner listeners and saveState write into it, and editLearner sends it as it stands.
     */
    var learner: Learner = DataManager.learnerInstance.copy(
        doctors_name = DataManager.learnerInstance.doctors_name.toSafeString(),
        doctors_contact_no = DataManager.learnerInstance.doctors_contact_no.toSafeString(),
        other_allergies = DataManager.learnerInstance.other_allergies.toSafeString(),
        special_need_description = DataManager.learnerInstance.special_need_description.toSafeString(),
        gender = DataManager.learnerInstance.gender.toSafeString(),
        middle_name = DataManager.learnerInstance.middle_name.toSafeString(),
        photo_url = DataManager.learnerInstance.photo_url.toSafeString(),
        address = DataManager.learnerInstance.address.toSafeString(),
        id_number = DataManager.learnerInstance.id_number.toSafeString(),
        zip_code = DataManager.learnerInstance.zip_code.toSafeString(),
        created_at = DataManager.learnerInstance.created_at.toSafeString(),
        enrolled_at = DataManager.learnerInstance.enrolled_at.toSafeString(),
        effective_fee_date = DataManager.learnerInstance.effective_fee_date.toSafeString(),
        city_id = DataManager.learnerInstance.city_id,
        province_id = DataManager.learnerInstance.province_id,
        enrolled_fees = DataManager.learnerInstance.enrolled_fees
    )
    /**
     * Holds the inflated layout for the lookups by name in toggleView and the caregiver helpers.
     * It is null before onCreateView, and those lookups then do nothing because they go through
     * root?.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.edit_learner, container, false)

        return root
    }

    /**
     * The order of steps matters here: flavor-specific enabling, then databind (fields, adapters
     * and first selections), then click listeners, then spinner listeners, then the initial
     * section visibility. Because the item listeners are attached after the first selections are
     * set, a callback for those first positions writes the same value back into learner. The
     * exception is age group, which also resets enrolled_fees and txt_fees from the group's fee.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Compares the uppercased literal "giraffe" with the uppercased name of BuildFlavor.LION.
        // When they match, phone and email are disabled in all three caregiver sections, while
        // relationship, WhatsApp number, address, city, province and zip code are set enabled.
        if ("giraffe".toUpperCase() == BuildFlavor.LION.toString().toUpperCase()) {
            requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner).isEnabled =
                true
            requireView().findViewById<EditText>(R.id.primary_txtPhone).isEnabled = false
            requireView().findViewById<EditText>(R.id.primary_txtWhatsappNumber).isEnabled =
                true

            requireView().findViewById<EditText>(R.id.primary_txtEmail).isEnabled = false
            requireView().findViewById<EditText>(R.id.primary_txtAddress).isEnabled = true
            requireView().findViewById<Spinner>(R.id.primarycitySpinner).isEnabled = true
            requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).isEnabled = true
            requireView().findViewById<EditText>(R.id.primary_txtZipCode).isEnabled = true

            requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner).isEnabled =
                true
            requireView().findViewById<EditText>(R.id.secondary_txtPhone).isEnabled = false
            requireView().findViewById<EditText>(R.id.secondary_txtWhatsappNumber).isEnabled =
                true

            requireView().findViewById<EditText>(R.id.secondary_txtEmail).isEnabled = false
            requireView().findViewById<EditText>(R.id.secondary_txtAddress).isEnabled = true
            requireView().findViewById<Spinner>(R.id.secondarycitySpinner).isEnabled = true
            requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner).isEnabled = true
            requireView().findViewById<EditText>(R.id.secondary_txtZipCode).isEnabled = true

            requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner).isEnabled =
                true
            requireView().findViewById<EditText>(R.id.additional_txtPhone).isEnabled = false
            requireView().findViewById<EditText>(R.id.additional_txtWhatsappNumber).isEnabled =
                true

            requireView().findViewById<EditText>(R.id.additional_txtEmail).isEnabled = false
            requireView().findViewById<EditText>(R.id.additional_txtAddress).isEnabled = true
            requireView().findViewById<Spinner>(R.id.additionalcitySpinner).isEnabled = true
            requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner).isEnabled =
                true
            requireView().findViewById<EditText>(R.id.additional_txtZipCode).isEnabled = true
        }

        // databind needs the view to exist, because it fills fields and attaches spinner adapters
        // through requireView().
        databind()

        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPrimary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSecondary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAdditional).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.secondary_btnCopyAddress).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.additional_btnCopyAddress).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSave).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtDateOfBirth).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtStartDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txt_effective_fee_date).setOnClickListener(this)

        // Runs after databind, so the listeners are attached to spinners that already have
        // adapters and first positions.
        setOnItemSelectedListeners()

        // Starts with only the primary section shown. This matches what toggleView("Primary")
        // would show, but the tab buttons keep their layout colors until a tab is tapped.
        requireView().findViewById<LinearLayout>(R.id.llPrimary).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llSecondary).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llAdditional).visibility = View.GONE

    }

    /**
     * Branches on the clicked view's id. Save continues only when formValid returns true, and
     * saveState must run before editLearner because editLearner sends learner as it is at that
     * moment.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            FlavorR.id.btnBack -> {
                // Leaves through the activity's back handling. Nothing on the form is saved, and
                // learner keeps any spinner choices already written into it.
                activity?.onBackPressed()
            }
            FlavorR.id.btnPrimary -> {
                // The string must match the id suffix exactly, because toggleView builds
                // btnPrimary and llPrimary from it.
                toggleView("Primary")
            }
            FlavorR.id.btnSecondary -> {
                toggleView("Secondary")

            }
            FlavorR.id.btnAdditional -> {
                toggleView("Additional")
            }
            FlavorR.id.secondary_btnCopyAddress -> {
                // Lower-case prefixes are used here, because copyAddressAsPrimary builds ids such
                // as secondary_txtAddress from them.
                copyAddressAsPrimary("secondary")
            }
            FlavorR.id.additional_btnCopyAddress -> {
                copyAddressAsPrimary("additional")
            }
            FlavorR.id.btnSave -> {
                // Each failed check in formValid has already shown its own toast or field error,
                // so nothing more is reported here.
                if (formValid()) {
                    saveState()
                    editLearner()
                }
            }
            FlavorR.id.txtStartDate -> {
                // The start date and effective fee date pickers get no date limit, unlike the date
                // of birth picker.
                datepicker(
                    requireView().findViewById(R.id.txtStartDate),
                    requireActivity()
                ).show()
            }
            FlavorR.id.txt_effective_fee_date -> {
                datepicker(
                    requireView().findViewById(R.id.txt_effective_fee_date),
                    requireActivity()
                ).show()
            }
            FlavorR.id.txtDateOfBirth -> {
                val dialog = datepicker(
                    requireView().findViewById(R.id.txtDateOfBirth),
                    requireActivity()
                )

                // The date of birth can be yesterday at the latest
                val yesterday = Calendar.getInstance().apply {
                    add(Calendar.DATE, -1)
                }

                // maxDate is set before show so the dialog opens with the limit in place. Opened
                // on the 15th at 10:00, for example, the latest pickable moment is the 14th at
                // 10:00.
                dialog.datePicker.maxDate = yesterday.timeInMillis
                dialog.show()

            }
        }
    }

    /**
     * Each listener copies the chosen item into learner at once, and saveState does not read these
     * six spinners again. City, province, age group and class treat position 0 as their
     * placeholder and store null. Country and race have no placeholder, so every position is a
     * real item.
     */
    private fun setOnItemSelectedListeners() {
        requireView().findViewById<Spinner>(R.id.citySpinner).onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the "Select City" entry that fetchCities puts in front of the
                    // list.
                    if (position == 0) {
                        learner.city = null
                    } else {
                        // The cast relies on fetchCities filling this spinner with City items.
                        learner.city = parent?.selectedItem as City
                    }
                }

            }

        requireView().findViewById<Spinner>(R.id.provinceSpinner).onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the "Select Province" entry that fetchProvinces puts in front
                    // of the list.
                    if (position == 0) {
                        learner.province = null
                    } else {
                        learner.province = parent?.selectedItem as Province
                    }
                }

            }

        requireView().findViewById<Spinner>(R.id.countrySpinner).onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // fetchCountries uses DataManager.countryList with no placeholder, so any
                    // position maps to a Country.
                    learner.country_of_birth = parent?.selectedItem as Country
                }

            }

        requireView().findViewById<Spinner>(R.id.raceSpinner).onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // fetchRaces uses DataManager.raceTypeList with no placeholder, so any
                    // position maps to a RaceType.
                    learner.birth_race = parent?.selectedItem as RaceType
                }

            }

        requireView().findViewById<Spinner>(R.id.spinner_age_group).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The placeholder clears the age group and, since age_group_info was just set
                    // to null, the elvis gives a fee of 0. Any other position takes the group's
                    // fees: a group with fees 1500 sets enrolled_fees to 1500.
                    if (position == 0) {
                        learner.age_group_info = null
                        learner.enrolled_fees = learner.age_group_info?.fees ?: 0
                    } else {
                        learner.age_group_info = parent?.selectedItem as AgeGroupInfo
                        learner.enrolled_fees = learner.age_group_info?.fees!!
                    }
                    // The fee field is rewritten because saveState reads enrolled_fees back from
                    // txt_fees. For example, after picking a group with fees 1500 the field shows
                    // "1500", and that value is saved unless the user edits it.
                    requireView().findViewById<EditText>(R.id.txt_fees).setText(learner.enrolled_fees.toString());
                }

            }

        requireView().findViewById<Spinner>(R.id.spinner_class).onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the assign-class placeholder that fetchClasses puts first.
                    if (position == 0) {
                        learner.class_info = null
                    } else {
                        learner.class_info = parent?.selectedItem as ClassInfo
                    }
                }

            }
    }

    /**
     * Starts from the name checks, and every later failure sets r to false and shows a message.
     * The date and caregiver-presence checks form an if/else-if chain, so at most one of those
     * toasts appears. The phone-length block reports at most one section. An email is validated
     * only while r is still true, so at most one email error shows, and only when nothing failed
     * before it.
     */
    private fun formValid(): Boolean {
        // validate is given the view, a message and a predicate, and its Boolean result is used.
        // The name must pass both predicates: "   " passes isNotEmpty but fails isNotBlank.
        var r = validate(
            requireView().findViewById(R.id.txt_name),
            getString(R.string.this_field_is_required),
            { it.isNotEmpty() }
        ) && validate(
            requireView().findViewById(R.id.txt_name),
            getString(R.string.this_field_is_required),
            { it.isNotBlank() }
        )


        // A section counts as filled when its name and phone both pass validateRequired and
        // neither is blank. These flags decide which sections get the phone and email checks, so a
        // fully empty section is never checked.
        val primaryGiver = (requireView().findViewById<EditText>(R.id.primary_txtName).text.toString()).validateRequired() && (requireView().findViewById<EditText>(R.id.primary_txtPhone).text.toString()).validateRequired()&&(!requireView().findViewById<EditText>(R.id.primary_txtName).text.toString().isBlank() &&!requireView().findViewById<EditText>(R.id.primary_txtPhone).text.toString().isBlank())

        // Same rule as for the primary section, applied to the secondary_ fields.
        val secondaryGiver = (requireView().findViewById<EditText>(R.id.secondary_txtName).text.toString()).validateRequired() && (requireView().findViewById<EditText>(R.id.secondary_txtPhone).text.toString()).validateRequired()&&(!requireView().findViewById<EditText>(R.id.secondary_txtName).text.toString().isBlank() &&!requireView().findViewById<EditText>(R.id.secondary_txtPhone).text.toString().isBlank())

        // Same rule again, applied to the additional_ fields.
        val optionalGiver = (requireView().findViewById<EditText>(R.id.additional_txtName).text.toString()).validateRequired() && (requireView().findViewById<EditText>(R.id.additional_txtPhone).text.toString()).validateRequired()&&(!requireView().findViewById<EditText>(R.id.additional_txtName).text.toString().isBlank() &&!requireView().findViewById<EditText>(R.id.additional_txtPhone).text.toString().isBlank())

        // Empty text means no date was picked, since the date views are filled only by databind or
        // the pickers. The date of birth is checked first, then the start date, then whether any
        // caregiver section is filled.
        if (requireView().findViewById<TextView>(R.id.txtDateOfBirth).text.toString().length == 0) {
            Toast.makeText(
                activity,
                getString(R.string.please_fill_in_the_fields_marked_with_the_star),
                Toast.LENGTH_SHORT
            ).show()
            r = false
        } else if (requireView().findViewById<TextView>(R.id.txtStartDate).text.toString().length == 0) {
            Toast.makeText(
                activity,
                getString(R.string.please_fill_in_the_fields_marked_with_the_star),
                Toast.LENGTH_SHORT
            ).show()
            r = false
        } else if ((!primaryGiver && !secondaryGiver && !optionalGiver)) {
            Toast.makeText(activity,"At least one care giver detail is required.",Toast.LENGTH_SHORT).show()
            r = false
        }

        // Only the first caregiver with a wrong contact number length is reported
        run {
            if (primaryGiver) {
                // Only the character count is checked. "0821234567" passes with 10 characters,
                // while "082123456" fails with 9 and stops the block before the secondary section
                // is checked.
                if (requireView().findViewById<EditText>(R.id.primary_txtPhone).text.toString().length != 10) {
                    Toast.makeText(
                        activity,
                        getString(R.string.primary_caregiver_contact_no_must_be_10_digit),
                        Toast.LENGTH_SHORT
                    ).show()
                    r = false
                    return@run
                }
            }
            if (secondaryGiver) {
                if (requireView().findViewById<EditText>(R.id.secondary_txtPhone).text.toString().length != 10) {
                    Toast.makeText(
                        activity,
                        getString(R.string.secondary_caregiver_contact_no_must_be_10_digit),
                        Toast.LENGTH_SHORT
                    ).show()
                    r = false
                    return@run
                }
            }
            if (optionalGiver) {
                if (requireView().findViewById<EditText>(R.id.additional_txtPhone).text.toString().length != 10) {
                    Toast.makeText(
                        activity,
                        getString(R.string.optional_caregiver_contact_no_must_be_10_digit),
                        Toast.LENGTH_SHORT
                    ).show()
                    r = false
                    return@run
                }
            }
        }


        if(primaryGiver){
            // An empty email is accepted, and a filled one must match Patterns.EMAIL_ADDRESS.
            if(requireView().findViewById<EditText>(R.id.primary_txtEmail).text.toString().length>0){
                // Once r is false, validate is skipped, so this field gets no error of its own.
                r = if(r){
                    validate(
                        requireView().findViewById(R.id.primary_txtEmail),
                        "Enter a valid email address.",
                        { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
                    )
                }else{
                    false
                }
            }


        }
        if(secondaryGiver){
            // Same email rule for the secondary section, again only while r is still true.
            if(requireView().findViewById<EditText>(R.id.secondary_txtEmail).text.toString().length>0){
                r = if(r){
                    validate(
                        requireView().findViewById(R.id.secondary_txtEmail),
                        "Enter a valid email address.",
                        { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
                    )
                }else{
                    false
                }
            }
        }
        if(optionalGiver){
            // Same email rule for the additional section, again only while r is still true.
            if(requireView().findViewById<EditText>(R.id.additional_txtEmail).text.toString().length>0){
                r = if(r){
                    validate(
                        requireView().findViewById(R.id.additional_txtEmail),
                        "Enter a valid email address.",
                        { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
                    )
                }else{
                    false
                }
            }
        }



        // True only when the name check passed and no later check set r to false.
        return r
    }

    /**
     * Fills the form from learner: flavor-specific locks, text fields, radio buttons, caregiver
     * text, the confirm box, and then the spinners through the fetch methods. The fetch methods
     * run last and read learner, city, province and caregivers as they are at that point.
     */
    private fun databind() {

        // Under the same flavor match as onViewCreated, these learner fields become read-only.
        // saveState still reads them, so their loaded values are written back unchanged.
        if ("giraffe".toUpperCase() == BuildFlavor.LION.toString().toUpperCase()) {
            requireView().findViewById<EditText>(R.id.txt_last_name).isEnabled = false
            requireView().findViewById<TextView>(R.id.txtStartDate).isEnabled = false
            requireView().findViewById<TextView>(R.id.txt_effective_fee_date).isEnabled = false
            requireView().findViewById<EditText>(R.id.txt_fees).isEnabled = false
            requireView().findViewById<Spinner>(R.id.spinner_age_group).isEnabled = false
            requireView().findViewById<Spinner>(R.id.spinner_class).isEnabled = false
        }

        requireView().findViewById<EditText>(R.id.txt_name).setText(learner.first_name.toString())
        requireView().findViewById<EditText>(R.id.txt_last_name)
            .setText(learner.last_name.toString())
        // The preferred-name field shows middle_name, and saveState writes it back into
        // middle_name.
        requireView().findViewById<EditText>(R.id.txtPreferredName)
            .setText(learner.middle_name.toString())
        // Dates are shown as the stored strings, and saveState saves the text back exactly as
        // displayed.
        requireView().findViewById<TextView>(R.id.txtDateOfBirth).text =
            learner.date_of_birth
        requireView().findViewById<TextView>(R.id.txtStartDate).text =
            learner.started_on
        requireView().findViewById<TextView>(R.id.txt_effective_fee_date).text =
            learner.effective_fee_date
        requireView().findViewById<EditText>(R.id.txt_address).setText(learner.address)
        requireView().findViewById<EditText>(R.id.txtIdNumber).setText(learner.id_number)
        requireView().findViewById<EditText>(R.id.txt_ZipCode)
            .setText(learner.zip_code)

        // The fee is shown as plain integer text so that Integer.parseInt in saveState can read it
        // back.
        requireView().findViewById<EditText>(R.id.txt_fees).setText(
            learner.enrolled_fees
                .toString()
        )

        requireView().findViewById<EditText>(R.id.txt_doctor_name)
            .setText(learner.doctors_name)
        requireView().findViewById<EditText>(R.id.txt_doctor_phone)
            .setText(learner.doctors_contact_no)
        requireView().findViewById<EditText>(R.id.txt_allergies)
            .setText(learner.other_allergies)
        requireView().findViewById<EditText>(R.id.txt_speciald)
            .setText(learner.special_need_description)

        // Male is the default when no gender is set
        requireView().findViewById<RadioButton>(R.id.rd_male).isChecked =
            learner.gender == getString(R.string.male) || learner.gender.isNullOrEmpty()
        // Female is checked only on an exact match with the localized female string.
        requireView().findViewById<RadioButton>(R.id.rd_female).isChecked =
            learner.gender == getString(R.string.female)
        // The special-need buttons are looked up inside rdSpecialNeed, and only one of the pair is
        // checked, depending on is_special.toBoolean().
        requireView().findViewById<RadioGroup>(R.id.rdSpecialNeed)
            .findViewById<RadioButton>(FlavorR.id.rd_no).isChecked =
            !learner.is_special.toBoolean()
        requireView().findViewById<RadioGroup>(R.id.rdSpecialNeed)
            .findViewById<RadioButton>(FlavorR.id.rd_yes).isChecked = learner.is_special.toBoolean()


        // Only the first caregiver of each status type fills a section. saveState rebuilds the
        // list from the three sections, so the saved learner has at most one caregiver per type.
        val primaryg = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.PRIMARY }
        if(primaryg!=null){
            // Fills only the text views. This section's spinners get their positions later in
            // fetchCities, fetchProvinces and fetchRelationshipTypes.
            copyCaregiverProps("primary", primaryg)
        }
        val secondaryg = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.SECONDARY }
        if(secondaryg!=null){
            copyCaregiverProps("secondary", secondaryg)
        }
        val additionalg = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.ADDITIONAL }
        if(additionalg!=null){
            copyCaregiverProps("additional", additionalg)
        }

        // Hiding the box is what makes saveState keep the stored is_confirmed.
        if (learner.is_confirmed.toBoolean()) {
            requireView().findViewById<CheckBox>(R.id.chkConfirm).visibility = View.GONE
        }

        // Each fetch method attaches an adapter and sets the first position from learner. They run
        // after the text fields so everything on the form reflects the same loaded state.
        fetchAgeGroups()
        fetchClasses()
        fetchRelationshipTypes()
        fetchCities()
        fetchProvinces()
        fetchCountries()
        fetchRaces()

    }

    /**
     * Resets all three tab buttons to a white background with green text and hides all three
     * sections. It then finds btn<viewname> and ll<viewname> by resource name. For example,
     * "Secondary" highlights btnSecondary and shows llSecondary. A name with no matching id leaves
     * every section hidden.
     */
    private fun toggleView(viewname: String) {

        requireView().findViewById<Button>(R.id.btnPrimary).setBackgroundColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.white_color
            )
        )
        requireView().findViewById<Button>(R.id.btnSecondary).setBackgroundColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.white_color
            )
        )
        requireView().findViewById<Button>(R.id.btnAdditional).setBackgroundColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.white_color
            )
        )
        requireView().findViewById<Button>(R.id.btnPrimary).setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.green_dark
            )
        )
        requireView().findViewById<Button>(R.id.btnSecondary).setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.green_dark
            )
        )
        requireView().findViewById<Button>(R.id.btnAdditional).setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.green_dark
            )
        )

        requireView().findViewById<LinearLayout>(R.id.llAdditional).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llPrimary).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llSecondary).visibility = View.GONE

        // getIdentifier returns 0 for an unknown name, and findViewById then matches no view, so
        // resId is null.
        val resId = root?.findViewById<Button>(
            resources.getIdentifier(
                "btn$viewname",
                "id",
                activity?.packageName.toString()
            )
        )
        if (resId != null) {
            // The chosen tab is shown inverted, with a green background and black text.
            resId.setBackgroundColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.green_dark
                )
            )
        }
        if (resId != null) {
            resId.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.black_color
                )
            )
        }

        // Only the chosen section becomes visible, because all three were hidden above.
        root?.findViewById<LinearLayout>(
            resources.getIdentifier(
                "ll$viewname",
                "id",
                activity?.packageName.toString()
            )
        )?.visibility = View.VISIBLE

    }

    /**
     * Fills the section named by the prefix from the caregiver. For example, "primary" targets
     * primary_txtName, primary_txtPhone and so on, and shows the relationship name in
     * primary_tvRelationshipType. Any view the prefix does not resolve to is skipped by ?.let.
     */
    private fun copyCaregiverProps(viewname: String, caregiver: CareGiver) {
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "${viewname}_tvRelationshipType",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.text = caregiver.relationship_type?.name }
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "${viewname}_txtName",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.text = caregiver.name }
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "${viewname}_txtPhone",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.text = caregiver.contact_no }
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "${viewname}_txtWhatsappNumber",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.text = caregiver.alternative_number }
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "${viewname}_txtEmail",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.text = caregiver.email_address }
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "${viewname}_txtAddress",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.text = caregiver.address }
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "${viewname}_txtZipCode",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.text = caregiver.zip_code }
    }


    /**
     * Copies the primary section's address, zip code and city/province positions into the section
     * named by the prefix. Note the two id patterns: text views use an underscore
     * (secondary_txtAddress), while spinners do not (secondarycitySpinner).
     */
    private fun copyAddressAsPrimary(viewname: String) {
        root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtAddress",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.setText(requireView().findViewById<EditText>(R.id.primary_txtAddress).text.toString()) }
        root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtZipCode",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.setText(requireView().findViewById<EditText>(R.id.primary_txtZipCode).text.toString()) }
        root?.findViewById<Spinner>(
            resources.getIdentifier(
                "${viewname}citySpinner",
                "id",
                activity?.packageName.toString()
            )
        )?.let {
            // Copying by position works because every city spinner shares the one adapter built in
            // fetchCities. The caregiver spinners have no listener, so only the position changes,
            // and it is read at save time.
            val primaryCitySpinner = requireView().findViewById<Spinner>(R.id.primarycitySpinner)
            it.setSelection(primaryCitySpinner.selectedItemPosition)
        }
        // Province positions line up for the same reason: the adapter is shared from
        // fetchProvinces.
        root?.findViewById<Spinner>(
            resources.getIdentifier(
                "${viewname}provinceSpinner",
                "id",
                activity?.packageName.toString()
            )
        )?.let { it.setSelection(requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).selectedItemPosition) }
    }

    /**
     * Reads the section named by the prefix into the given caregiver, the reverse of
     * copyCaregiverProps. The relationship spinner has no placeholder, so its selected item is
     * cast directly. For city and province, position 0 is the placeholder and gives null.
     */
    private fun copyCaregiverPropVals(viewname: String, caregiver: CareGiver) {
        caregiver.relationship_type = root?.findViewById<Spinner>(
            resources.getIdentifier(
                "${viewname}relationshipSpinner",
                "id",
                activity?.packageName.toString()
            )
        )?.selectedItem as LearnerRelationship
        // Text is copied as typed, without trimming. Learner names are trimmed in saveState, but
        // caregiver names are not.
        caregiver.name = root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtName",
                "id",
                activity?.packageName.toString()
            )
        )?.text.toString()
        caregiver.contact_no = root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtPhone",
                "id",
                activity?.packageName.toString()
            )
        )?.text.toString()
        caregiver.alternative_number = root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtWhatsappNumber",
                "id",
                activity?.packageName.toString()
            )
        )?.text.toString()
        caregiver.email_address = root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtEmail",
                "id",
                activity?.packageName.toString()
            )
        )?.text.toString()
        caregiver.address = root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtAddress",
                "id",
                activity?.packageName.toString()
            )
        )?.text.toString()
        // Position 0 is the "Select City" placeholder, so no city is stored for this caregiver.
        if (root?.findViewById<Spinner>(
                resources.getIdentifier(
                    "${viewname}citySpinner",
                    "id",
                    activity?.packageName.toString()
                )
            )?.selectedItemPosition == 0
        ) {
            caregiver.city = null
        } else {
            caregiver.city = root?.findViewById<Spinner>(
                resources.getIdentifier(
                    "${viewname}citySpinner",
                    "id",
                    activity?.packageName.toString()
                )
            )?.selectedItem as City
        }
        // Position 0 is the "Select Province" placeholder, so no province is stored.
        if (root?.findViewById<Spinner>(
                resources.getIdentifier(
                    "${viewname}provinceSpinner",
                    "id",
                    activity?.packageName.toString()
                )
            )?.selectedItemPosition == 0
        ) {
            caregiver.province = null
        } else {
            caregiver.province = root?.findViewById<Spinner>(
                resources.getIdentifier(
                    "${viewname}provinceSpinner",
                    "id",
                    activity?.packageName.toString()
                )
            )?.selectedItem as Province
        }
        caregiver.zip_code = root?.findViewById<EditText>(
            resources.getIdentifier(
                "${viewname}_txtZipCode",
                "id",
                activity?.packageName.toString()
            )
        )?.text.toString()
    }

    /**
     * Builds one adapter over a copy of DataManager.cityList, with City(0, "Select City") placed
     * first. The copy keeps the placeholder out of the shared list. The learner's spinner and all
     * three caregiver spinners use this adapter, so a given position means the same city in each.
     */
    private fun fetchCities() {
        val items = DataManager.cityList.toMutableList()
        items.add(0, City(0, "Select City"))
        val adapter =
            ArrayAdapter(requireActivity(), R.layout.custom_spinner_item_province, items)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.citySpinner).adapter = adapter
        // Positions are shifted by one because of the placeholder at index 0
        if (learner.city != null) {
            // For example, a learner city whose id matches cityList[4] selects position 5. An id
            // missing from the list gives -1 + 1 = 0, the placeholder.
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(
                DataManager.cityList.indexOfFirst { it.id == learner.city?.id } + 1
            )
        } else {
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0)
        }

        // No caregiver of this type, or a caregiver with no city id, selects the placeholder.
        // Otherwise the same +1 shift applies.
        requireView().findViewById<Spinner>(R.id.primarycitySpinner).adapter = adapter
        val primarygiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.PRIMARY }
        if (primarygiver!=null) {
            if(primarygiver.city?.id!=null){
                requireView().findViewById<Spinner>(R.id.primarycitySpinner).setSelection(
                    DataManager.cityList.indexOfFirst { it.id == primarygiver.city?.id } + 1
                )
            }else{
                requireView().findViewById<Spinner>(R.id.primarycitySpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.primarycitySpinner).setSelection(0)
        }

        // Same rule for the secondary section.
        requireView().findViewById<Spinner>(R.id.secondarycitySpinner).adapter = adapter
        val secondarygiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.SECONDARY }
        if (secondarygiver!=null) {
            if(secondarygiver.city?.id!=null){
                requireView().findViewById<Spinner>(R.id.secondarycitySpinner).setSelection(
                    DataManager.cityList.indexOfFirst { it.id == secondarygiver.city?.id } + 1
                )
            }else{
                requireView().findViewById<Spinner>(R.id.secondarycitySpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.secondarycitySpinner).setSelection(0)
        }

        // Same rule for the additional section.
        requireView().findViewById<Spinner>(R.id.additionalcitySpinner).adapter = adapter
        val optionalgiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.ADDITIONAL }
        if (optionalgiver!=null) {
            if(optionalgiver.city?.id!=null){
                requireView().findViewById<Spinner>(R.id.additionalcitySpinner).setSelection(
                    DataManager.cityList.indexOfFirst { it.id == optionalgiver.city?.id } + 1
                )
            }else{
                requireView().findViewById<Spinner>(R.id.additionalcitySpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.additionalcitySpinner).setSelection(0)
        }
    }


    /**
     * Mirrors fetchCities, using DataManager.provinceList and a Province(0, "Select Province")
     * placeholder. The one adapter is shared by the learner's spinner and the three caregiver
     * spinners.
     */
    private fun fetchProvinces() {
        val items = DataManager.provinceList.toMutableList()
        items.add(0, Province(0, "Select Province"))
        val adapter =
            ArrayAdapter(requireActivity(), R.layout.custom_spinner_item_province, items)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.provinceSpinner).adapter = adapter
        // Positions are shifted by one because of the placeholder at index 0
        if (learner.province != null) {
            // For example, a province matching provinceList[2] selects position 3, and an unknown
            // id falls to the placeholder at 0.
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(
                DataManager.provinceList.indexOfFirst { it.id == learner.province?.id } + 1
            )
        } else {
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
        }

        // No caregiver of this type, or one with no province id, selects the placeholder.
        requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).adapter = adapter
        val primarygiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.PRIMARY }
        if (primarygiver!=null) {
            if(primarygiver.province?.id!=null){
                requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).setSelection(
                    DataManager.provinceList.indexOfFirst { it.id == primarygiver.province?.id } + 1
                )
            }else{
                requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).setSelection(0)
        }

        // Same rule for the secondary section.
        requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner).adapter = adapter
        val secondarygiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.SECONDARY }
        if (secondarygiver!=null) {
            if(secondarygiver.province?.id!=null){
                requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner).setSelection(
                    DataManager.provinceList.indexOfFirst { it.id == secondarygiver.province?.id } + 1
                )
            }else{
                requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner).setSelection(0)
        }

        // Same rule for the additional section.
        requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner).adapter = adapter
        val optionalgiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.ADDITIONAL }
        if (optionalgiver!=null) {
            if(optionalgiver.province?.id!=null){
                requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner).setSelection(
                    DataManager.provinceList.indexOfFirst { it.id == optionalgiver.province?.id } + 1
                )
            }else{
                requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner).setSelection(0)
        }
    }

    /**
     * Puts an AgeGroupInfo(0) labelled with the assign-age-group string first. The position is
     * searched in the full list, so no +1 shift is needed. With no age group set, the spinner
     * stays at its first entry, the placeholder.
     */
    private fun fetchAgeGroups() {
        val list = DataManager.ageGroupInfoList.toMutableList()
        val item = AgeGroupInfo(0)

        item.label = resources.getString(R.string.assing_age_group)
        list.add(0, item)
        val spinnerAdapter =
            ArrayAdapter(requireActivity(), R.layout.custom_spinner_item_province, list)
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.spinner_age_group).adapter = spinnerAdapter
        if (learner.age_group_info != null) {
            val spinnerPosition =
                list.indexOf(list.firstOrNull { it.id == learner.age_group_info?.id })
            // Passing false to setSelection sets the position without animating.
            requireView().findViewById<Spinner>(R.id.spinner_age_group)
                .setSelection(spinnerPosition, false)
        }
    }

    /**
     * Same pattern as fetchAgeGroups with a ClassInfo("0") placeholder; ClassInfo ids are strings
     * here.
     */
    private fun fetchClasses() {
        val list = DataManager.classInfoList.toMutableList()
        val item = ClassInfo("0")

        item.name = resources.getString(R.string.assign_class)
        list.add(0, item)
        val spinnerAdapter =
            ArrayAdapter(requireActivity(), R.layout.custom_spinner_item_province, list)
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.spinner_class).adapter = spinnerAdapter
        if (learner.class_info != null) {
            val spinnerPosition =
                list.indexOf(list.firstOrNull { it.id == learner.class_info?.id })
            requireView().findViewById<Spinner>(R.id.spinner_class)
                .setSelection(spinnerPosition, false)
        }
    }

    /**
     * No placeholder is added. When country_of_birth is null, the spinner stays at the first
     * country in DataManager.countryList.
     */
    private fun fetchCountries() {
        val spinnerAdapter =
            ArrayAdapter(
                requireActivity(),
                R.layout.custom_spinner_item_province,
                DataManager.countryList
            )
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.countrySpinner).adapter = spinnerAdapter
        if (learner.country_of_birth != null) {
            val spinnerPosition =
                DataManager.countryList.indexOfFirst { it.id == learner.country_of_birth?.id }
            requireView().findViewById<Spinner>(R.id.countrySpinner)
                .setSelection(spinnerPosition, false)
        }
    }

    /**
     * Same as fetchCountries, but over DataManager.raceTypeList. A null birth_race leaves the
     * first race selected.
     */
    private fun fetchRaces() {
        val spinnerAdapter =
            ArrayAdapter(
                requireActivity(),
                R.layout.custom_spinner_item_province,
                DataManager.raceTypeList
            )
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.raceSpinner).adapter = spinnerAdapter
        if (learner.birth_race != null) {
            val spinnerPosition =
                DataManager.raceTypeList.indexOfFirst { it.id == learner.birth_race?.id }
            requireView().findViewById<Spinner>(R.id.raceSpinner)
                .setSelection(spinnerPosition, false)
        }
    }

    /**
     * The primary and secondary spinners share one adapter from which entries named like the
     * localized "other" string are removed. With no matching caregiver or relationship, they fall
     * to position 0, the first remaining type. Positions come from indexOfFirst on the list the
     * adapter shows, so no shift is involved.
     */
    private fun fetchRelationshipTypes() {
        val items = DataManager.learnerRelationshipList.toMutableList()
        // The match is on the display name against the current-locale "other" string, so only an
        // entry whose name equals that text is removed.
        items.removeAll { it.name == getString(R.string.other)  }
        val adapter =
            ArrayAdapter(requireActivity(), R.layout.custom_spinner_item_province, items)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner).adapter = adapter
        val primarygiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.PRIMARY }
        if (primarygiver!=null) {
            if(primarygiver.relationship_type?.id!=null){
                requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner)
                    .setSelection(items.indexOfFirst { it.id == primarygiver.relationship_type?.id })
            }else{
                requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner).setSelection(0)
        }

        // The secondary spinner uses the same filtered adapter and selection rule as the primary
        // one.
        requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner).adapter = adapter
        val secondarygiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.SECONDARY }
        if (secondarygiver!=null) {
            if(secondarygiver.relationship_type?.id!=null){
                requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner)
                    .setSelection(items.indexOfFirst { it.id == secondarygiver.relationship_type?.id })
            }else{
                requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner).setSelection(0)
            }
        }else{
            requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner).setSelection(0)
        }

        // The additional caregiver may also pick "other", which defaults there
        val optiotal = DataManager.learnerRelationshipList.toMutableList()
        // The additional spinner has its own adapter over the full list, so indexes here differ
        // from the primary and secondary spinners.
        val optionaladapter =
            ArrayAdapter(requireActivity(), R.layout.custom_spinner_item_province, optiotal)
        optionaladapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner).adapter = optionaladapter
        val optionalgiver = learner.caregivers.firstOrNull { it.status_type == CareGiverStatusType.ADDITIONAL }
        if (optionalgiver!=null) {
            if(optionalgiver.relationship_type?.id!=null){
                requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner)
                    .setSelection(optiotal.indexOfFirst { it.id == optionalgiver.relationship_type?.id })
            }else{
                requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner).setSelection(
                    optiotal.indexOfFirst { it.name == getString(R.string.other) }
                )
            }
        }else{
            requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner).setSelection(
                optiotal.indexOfFirst { it.name == getString(R.string.other) }
            )
        }
    }


    /**
     * Reads every form field into learner. Learner names and the doctor's name are trimmed, and
     * the other fields are saved as typed. The caregiver list is then rebuilt from the three
     * sections. It runs only after formValid, and the spinner-backed learner fields are not read
     * here because their listeners already set them.
     */
    private fun saveState() {
        learner.first_name = requireView().findViewById<EditText>(R.id.txt_name).text.toString().trim()
        learner.last_name = requireView().findViewById<EditText>(R.id.txt_last_name).text.toString().trim()
        learner.middle_name = requireView().findViewById<EditText>(R.id.txtPreferredName).text.toString().trim()
        // Empty fee text becomes 0. Other text goes through Integer.parseInt, so "1500" becomes
        // 1500.
        learner.enrolled_fees =
            if (requireView().findViewById<EditText>(R.id.txt_fees).text.toString().length == 0) {
                0
            } else {
                Integer.parseInt(
                    requireView().findViewById<EditText>(R.id.txt_fees).text.toString()
                )
            }
        // Dates are saved as the displayed text, either the loaded value or the text set by the
        // picker.
        learner.date_of_birth = requireView().findViewById<TextView>(R.id.txtDateOfBirth).text.toString()
        learner.started_on = requireView().findViewById<TextView>(R.id.txtStartDate).text.toString()
        learner.effective_fee_date =
            requireView().findViewById<TextView>(R.id.txt_effective_fee_date).text.toString()
        learner.doctors_name =
            requireView().findViewById<EditText>(R.id.txt_doctor_name).text.toString().trim()
        learner.doctors_contact_no =
            requireView().findViewById<EditText>(R.id.txt_doctor_phone).text.toString()
        // Only an empty field becomes "None". A field holding "  " is not empty, so the spaces are
        // saved as typed.
        learner.other_allergies =
            requireView().findViewById<EditText>(R.id.txt_allergies).text.toString()
                .ifEmpty { "None" }
        learner.special_need_description =
            requireView().findViewById<EditText>(R.id.txt_speciald).text.toString()
                .ifEmpty { "None" }
        // Gender is taken from the checked button's label text, so the stored value is the
        // displayed string. databind compares against R.string.male and R.string.female for the
        // same reason.
        learner.gender =
            requireView().findViewById<RadioGroup>(R.id.rdGender).findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.rdGender).checkedRadioButtonId).text.toString()
        // is_special becomes the toInt of whether rd_yes is the checked button in rdSpecialNeed.
        learner.is_special = (requireView().findViewById<RadioGroup>(R.id.rdSpecialNeed).checkedRadioButtonId == FlavorR.id.rd_yes).toInt()
        learner.id_number = requireView().findViewById<EditText>(R.id.txtIdNumber).text.toString()
        learner.address = requireView().findViewById<EditText>(R.id.txt_address).text.toString()
        learner.zip_code =
            requireView().findViewById<EditText>(R.id.txt_ZipCode).text.toString()
        // The confirm box is hidden once the learner is confirmed, then the stored value is kept
        learner.is_confirmed =
            if (requireView().findViewById<CheckBox>(R.id.chkConfirm).visibility == View.VISIBLE) {
                // While the box is visible, whether it is ticked is converted with toInt and
                // saved.
                requireView().findViewById<CheckBox>(R.id.chkConfirm).isChecked.toInt()
            } else {
                learner.is_confirmed
            }


        // Every caregiver saved here is a new CareGiver(0) with its status type set, so the loaded
        // caregiver objects are not reused.
        val careGivers : MutableList<CareGiver> = ArrayList();


        // A section is included when its name and phone pass validateRequired. Sections are added
        // in primary, secondary, additional order.
        val primaryCaregiver = (requireView().findViewById<EditText>(R.id.primary_txtName).text.toString()).validateRequired() && (requireView().findViewById<EditText>(R.id.primary_txtPhone).text.toString()).validateRequired()

        if(primaryCaregiver){
            val primarygiver =  CareGiver(0);
            primarygiver.status_type = CareGiverStatusType.PRIMARY
            copyCaregiverPropVals("primary", primarygiver)
            careGivers.add(primarygiver)
        }
        // Same inclusion rule for the secondary section.
        val secondaryCaregiver = (requireView().findViewById<EditText>(R.id.secondary_txtName).text.toString()).validateRequired() && (requireView().findViewById<EditText>(R.id.secondary_txtPhone).text.toString()).validateRequired()

        if(secondaryCaregiver){
            val secondarygiver =  CareGiver(0);
            secondarygiver.status_type = CareGiverStatusType.SECONDARY
            copyCaregiverPropVals("secondary", secondarygiver)
            careGivers.add(secondarygiver)
        }
        // Same inclusion rule for the additional section.
        val optionalCaregiver = (requireView().findViewById<EditText>(R.id.additional_txtName).text.toString()).validateRequired() && (requireView().findViewById<EditText>(R.id.additional_txtPhone).text.toString()).validateRequired()

        if(optionalCaregiver){
            val optionalgiver =  CareGiver(0);
            optionalgiver.status_type = CareGiverStatusType.ADDITIONAL
            copyCaregiverPropVals("additional", optionalgiver)
            careGivers.add(optionalgiver)
        }

        // Replaces the learner's whole caregiver list, so any loaded caregiver not shown in a
        // section is left out.
        learner.caregivers = careGivers;
    }


    /**
     * Requires learner.school to be set, because the !! throws before any loader appears.
     * EditLearnerEditLearnerAction runs on a background thread, and the loader is dismissed on the
     * UI thread once that call returns; if the fragment has lost its activity by then, nothing is
     * dismissed.
     */
    private fun editLearner() {
        val schoolId = learner.school?.id!!
        val dialog = activity?.let { showloader(it) }
        thread(start = true) {
            // The action is built with this fragment, the school id and null, and called right
            // away on the worker thread.
            EditLearnerEditLearnerAction(this, schoolId, null)()
            activity?.runOnUiThread { dialog?.dismiss() }
        }
    }

}
