/*
 * Collects up to three caregivers (primary, secondary and additional) for the learner being
 * enrolled, with one tabbed section each, and writes them back to DataManager.learnerInstance.
 * After the layout is inflated, the primary section is shown and the text fields are filled from
 * the learner's stored caregivers. The city, province and relationship spinners then get their
 * lists and preselected items. Any of the three Next buttons runs formValid, then saveState, then
 * asks HomeScreen to load step 5. Many views are found by ids built at runtime from a section
 * prefix, so layout ids must keep that pattern, and root must be set before those lookups run.
 */
package za.org.zalvatro.fragments.MyLearners.EnrolLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CareGiver
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.LearnerRelationship
import za.org.zalvatro.data.models.Province

/**
 * Acts as its own click listener, so every tab button, Next button and copy-address link is routed
 * through onClick and told apart by view id.
 */
class EnrollLearnerStep2Fragment : Fragment(), View.OnClickListener {
    /**
     * Inflated view kept from onCreateView. The lookups that build ids from names go through it,
     * while lookups with fixed ids use requireView(), which returns this same view once
     * onViewCreated has run.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.enrol_learner_step2, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The primary section starts visible and the other two start hidden, which matches the
        // sections toggleView("Primary") would show, though the tab buttons keep their layout
        // colours until a tab is clicked.
        view.findViewById<LinearLayout>(R.id.llPrimary).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.llSecondary).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.llAdditional).visibility = View.GONE

        // Text fields are filled before the spinners are populated. The fetch methods only touch
        // spinners, so the two steps do not overwrite each other.
        databind()
        // Each fetch method puts a placeholder at position 0 of the primary and secondary lists,
        // which shifts positions by one against the DataManager lists. formValid and
        // copyAddressAsLearner depend on that shift.
        fetchCities()
        fetchProvinces()
        fetchRelationshipTypes()

        requireView().findViewById<Button>(R.id.btnPrimary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSecondary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAdditional).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNextPrimary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNextSecondary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNextAdditional).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.primary_btnCopyAddress).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.secondary_btnCopyAddress).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.additional_btnCopyAddress).setOnClickListener(this)
    }

    // Fills each caregiver section from the caregivers already stored on the learner.
    private fun databind() {
        // Each prefix doubles as the enum name after uppercase(), so "secondary" becomes
        // SECONDARY. It is also the start of the view ids, as in "secondary_txtPhone".
        for (statustype in arrayOf("primary", "secondary", "additional")) {
            // Only the first stored caregiver of each status type is shown. With none stored, that
            // section keeps whatever its fields held from the layout.
            DataManager.learnerInstance.caregivers.firstOrNull { it.status_type == CareGiverStatusType.valueOf(statustype.uppercase())
            }?.let {
                root?.findViewById<EditText?>(resources.getIdentifier(statustype + "_txtName", "id", activity?.packageName.toString()))?.setText(it.name)
                root?.findViewById<EditText?>(resources.getIdentifier(statustype + "_txtPhone", "id", activity?.packageName.toString()))?.setText(it.contact_no)
                // The WhatsApp field maps to alternative_number, and copyCaregiverProps writes it
                // back to the same property, so the round trip is symmetric.
                root?.findViewById<EditText?>(resources.getIdentifier(statustype + "_txtWhatsappNumber", "id", activity?.packageName.toString()))?.setText(it.alternative_number)
                root?.findViewById<EditText?>(resources.getIdentifier(statustype + "_txtEmail", "id", activity?.packageName.toString()))?.setText(it.email_address)
                root?.findViewById<EditText?>(resources.getIdentifier(statustype + "_txtAddress", "id", activity?.packageName.toString()))?.setText(it.address)
                root?.findViewById<EditText?>(resources.getIdentifier(statustype + "_txtZipCode", "id", activity?.packageName.toString()))?.setText(it.zip_code)
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // All three Next buttons do the same thing, so the user can move on from whichever
            // section is showing. Nothing is saved or loaded when formValid returns false.
            za.org.zalvatro.giraffe.R.id.btnNextPrimary, za.org.zalvatro.giraffe.R.id.btnNextSecondary, za.org.zalvatro.giraffe.R.id.btnNextAdditional-> {
                if (formValid()){
                    saveState()
                    // saveState runs first, so DataManager.learnerInstance already holds the
                    // rebuilt caregivers when the next page is requested. If homeScreen is null,
                    // the state is still saved but no page is loaded.
                    HomeScreen.homeScreen?.loadPage(EnrollLearnerStep5Fragment() , "Learner")
                }
            }
            // The argument is capitalised because toggleView builds "btn" and "ll" ids from it, so
            // "Primary" gives btnPrimary and llPrimary.
            za.org.zalvatro.giraffe.R.id.btnPrimary -> toggleView("Primary")
            za.org.zalvatro.giraffe.R.id.btnSecondary -> toggleView("Secondary")
            za.org.zalvatro.giraffe.R.id.btnAdditional -> toggleView("Additional")
            // Primary copies the learner's own address. Secondary and additional copy whatever is
            // currently in the primary section's views, even if it has not been saved.
            za.org.zalvatro.giraffe.R.id.primary_btnCopyAddress -> copyAddressAsLearner("primary")
            za.org.zalvatro.giraffe.R.id.secondary_btnCopyAddress -> copyAddressAsPrimary("secondary")
            za.org.zalvatro.giraffe.R.id.additional_btnCopyAddress -> copyAddressAsPrimary("additional")
        }
    }
    /**
     * Returns true only when at least one section is filled and every filled section passes its
     * checks. Checks run in section order and stop at the first failure, which shows a single
     * toast or, for emails, leaves the feedback to validate.
     */
    private fun formValid(): Boolean {

        var hasPrimary = false
        var hasSecondary = false
        var hasAdditional = false

        val primary_txtName = requireView().findViewById<EditText>(R.id.primary_txtName)
        val primary_txtPhone = requireView().findViewById<EditText>(R.id.primary_txtPhone)

         // A section counts as filled only when both name and phone pass validateRequired and are
         // non-blank; email, address or spinner choices alone never make it count. For example,
         // name "Sam" with an empty phone leaves hasPrimary false, so every later primary check is
         // skipped.
         hasPrimary = primary_txtName.text.toString().validateRequired() &&
                primary_txtPhone.text.toString().validateRequired() &&
                primary_txtName.text.toString().isNotBlank() &&
                primary_txtPhone.text.toString().isNotBlank()

        val secondary_txtName = requireView().findViewById<EditText>(R.id.secondary_txtName)
        val secondary_txtPhone = requireView().findViewById<EditText>(R.id.secondary_txtPhone)
         hasSecondary = secondary_txtName.text.toString().validateRequired() &&
                 secondary_txtPhone.text.toString().validateRequired() &&
                 secondary_txtName.text.toString().isNotBlank() &&
                 secondary_txtPhone.text.toString().isNotBlank()

        val additional_txtName = requireView().findViewById<EditText>(R.id.additional_txtName)
        val additional_txtPhone = requireView().findViewById<EditText>(R.id.additional_txtPhone)
         hasAdditional = additional_txtName.text.toString().validateRequired() &&
                 additional_txtPhone.text.toString().validateRequired() &&
                 additional_txtName.text.toString().isNotBlank() &&
                 additional_txtPhone.text.toString().isNotBlank()

        // If all three sections are unfilled, the user cannot continue, whatever the spinners or
        // address fields hold.
        if (!(hasPrimary || hasSecondary || hasAdditional)) {
            Toast.makeText(activity, "At least one care giver detail is required.", Toast.LENGTH_SHORT).show()
            return false
        }

        // PRIMARY REQUIREMENTS (If not creating a Primary we don't need these)
        val primary_txtEmail = requireView().findViewById<EditText>(R.id.primary_txtEmail)
        // An empty email is allowed. Only non-empty text goes through validateEmail, and a failure
        // returns false with no toast from this method.
        if (hasPrimary && primary_txtEmail.text.toString().isNotEmpty() && !primary_txtEmail.validate("Enter a valid email address.") { it.validateEmail() }) return false
        // Position 0 is the "Relationship with Learner" placeholder added in
        // fetchRelationshipTypes, so it means nothing was chosen.
        if (hasPrimary && requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner).selectedItemPosition == 0) {
            Toast.makeText(activity, "Please select the relation for the primary care giver.", Toast.LENGTH_SHORT).show()
            return false
        }
        // Length counts the characters of the raw text: "0821234567" has ten and passes, while
        // "082123456" has nine and is rejected.
        if (hasPrimary && primary_txtPhone.text.toString().length != 10) {
            Toast.makeText(
                activity,
                getString(R.string.primary_caregiver_contact_no_must_be_10_digit),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // SECONDARY REQUIREMENTS (If not creating a Secondary we don't need these)
        val secondary_txtEmail = requireView().findViewById<EditText>(R.id.secondary_txtEmail)
        // Same three checks as the primary section, applied only when hasSecondary is true, with
        // the secondary section's own messages.
        if (hasSecondary && secondary_txtEmail.text.toString().isNotEmpty() && !secondary_txtEmail.validate("Enter a valid email address.") { it.validateEmail() }) return false
        if (hasSecondary && requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner).selectedItemPosition == 0) {
            Toast.makeText(activity, "Please select the relation for the secondary care giver.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (hasSecondary && secondary_txtPhone.text.toString().length != 10) {
            Toast.makeText(
                activity,
                getString(R.string.secondary_caregiver_contact_no_must_be_10_digit),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // Optional REQUIREMENTS (If not creating an Additional we don't need these)
        val additional_txtEmail = requireView().findViewById<EditText>(R.id.additional_txtEmail)
        if (hasAdditional && additional_txtEmail.text.toString().isNotEmpty() && !additional_txtEmail.validate("Enter a valid email address.") { it.validateEmail() }) return false
        // The additional spinner's list has no placeholder, so position 0 is a real relationship,
        // such as the default picked by fetchRelationshipTypes, and is accepted.
        if (hasAdditional && requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner).selectedItemPosition < 0) {
            Toast.makeText(activity, "Please select the relation for the additional care giver.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (hasAdditional && additional_txtPhone.text.toString().length != 10) {
            Toast.makeText(
                activity,
                getString(R.string.optional_caregiver_contact_no_must_be_10_digit),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // Final check
        if (hasPrimary || hasSecondary || hasAdditional) {
            return true
        }
        return false
    }


    /**
     * Rebuilds the list from scratch in the order primary, secondary, additional. Any section left
     * unfilled drops a previously stored caregiver of that type. Readers elsewhere in this
     * fragment find caregivers by status_type, not by position.
     */
    private fun saveState() {
        val tmpCaregivers = mutableListOf<CareGiver>()
        val primary_txtName = requireView().findViewById<EditText>(R.id.primary_txtName)
        val primary_txtPhone = requireView().findViewById<EditText>(R.id.primary_txtPhone)
        // Inclusion here needs only validateRequired on name and phone, without the isNotBlank
        // checks that formValid adds. status_type is set before copyCaregiverProps fills the
        // remaining properties from the primary views.
        if (primary_txtName.text.toString().validateRequired() &&
            primary_txtPhone.text.toString().validateRequired()) {

            tmpCaregivers += CareGiver(0).apply {
                status_type = CareGiverStatusType.PRIMARY
                copyCaregiverProps("primary", this)
            }
        }
        val secondary_txtName = requireView().findViewById<EditText>(R.id.secondary_txtName)
        val secondary_txtPhone = requireView().findViewById<EditText>(R.id.secondary_txtPhone)
        if (secondary_txtName.text.toString().validateRequired() &&
            secondary_txtPhone.text.toString().validateRequired()) {

            tmpCaregivers += CareGiver(0).apply {
                status_type = CareGiverStatusType.SECONDARY
                copyCaregiverProps("secondary", this)
            }
        }

        val additional_txtName = requireView().findViewById<EditText>(R.id.additional_txtName)
        val additional_txtPhone = requireView().findViewById<EditText>(R.id.additional_txtPhone)
        if (additional_txtName.text.toString().validateRequired() &&
            additional_txtPhone.text.toString().validateRequired()) {

            tmpCaregivers += CareGiver(0).apply {
                status_type = CareGiverStatusType.ADDITIONAL
                copyCaregiverProps("additional", this)
            }
        }

        // Assigning replaces the whole list rather than merging with it, so caregiver objects
        // stored before this step are not kept.
        DataManager.learnerInstance.caregivers = tmpCaregivers
    }

    /**
     * Builds one adapter over a copy of DataManager.cityList with a "Select City" placeholder at
     * index 0 and shares it among the three city spinners. Each spinner keeps its own selection,
     * and because the positions are shared, copyAddressAsPrimary can copy a position from one
     * spinner to another.
     */
    private fun fetchCities(){

        val cities = DataManager.cityList
        val enrollFormCities: MutableList<City> = cities.toMutableList()
        enrollFormCities.add(0, City(0, "Select City"))
        var adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item_province, enrollFormCities)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.primarycitySpinner).adapter = adapter
        run {
            // A stored primary caregiver selects the entry whose name equals its city's name, so
            // positions here are one above those in cityList. Without such a caregiver, the
            // placeholder at 0 is selected.
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.PRIMARY} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.PRIMARY }?.let { caregiver ->
                    requireView().findViewById<Spinner>(R.id.primarycitySpinner)
                        .setSelection(enrollFormCities.indexOfFirst { it.name == caregiver.city?.name })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.primarycitySpinner).setSelection(0)}
        }
        // Same adapter and the same lookup by name as above, applied to the secondary caregiver.
        requireView().findViewById<Spinner>(R.id.secondarycitySpinner).adapter = adapter
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.SECONDARY} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.SECONDARY }?.let { caregiver ->
                    requireView().findViewById<Spinner>(R.id.secondarycitySpinner)
                        .setSelection(enrollFormCities.indexOfFirst { it.name == caregiver.city?.name })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.secondarycitySpinner).setSelection(0)}
        }

        // Same adapter and lookup again, applied to the additional caregiver.
        requireView().findViewById<Spinner>(R.id.additionalcitySpinner).adapter = adapter
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.ADDITIONAL} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.ADDITIONAL }?.let { caregiver ->
                    requireView().findViewById<Spinner>(R.id.additionalcitySpinner)
                        .setSelection(enrollFormCities.indexOfFirst { it.name == caregiver.city?.name })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.additionalcitySpinner).setSelection(0)}
        }
    }
    /**
     * Mirrors fetchCities for provinces: one shared adapter, a "Select Province" placeholder at 0,
     * and preselection by matching the province name.
     */
    private fun fetchProvinces(){

        val provinces = DataManager.provinceList
        val modifiedProvinces: MutableList<Province> = provinces.toMutableList()
        modifiedProvinces.add(0, Province(0, "Select Province"))
        var adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item_province, modifiedProvinces)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).adapter = adapter
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.PRIMARY} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.PRIMARY }?.let { caregiver ->
                    requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner)
                        .setSelection(modifiedProvinces.indexOfFirst { it.name == caregiver.province?.name })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).setSelection(0)}
        }

        requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner).adapter = adapter
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.SECONDARY} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.SECONDARY }?.let { caregiver ->
                    requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner)
                        .setSelection(modifiedProvinces.indexOfFirst { it.name == caregiver.province?.name })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.secondaryprovinceSpinner).setSelection(0)}
        }

        requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner).adapter = adapter
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.ADDITIONAL} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.ADDITIONAL }?.let { caregiver ->
                    requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner)
                        .setSelection(modifiedProvinces.indexOfFirst { it.name == caregiver.province?.name })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.additionalprovinceSpinner).setSelection(0)}
        }
    }

    /**
     * Primary and secondary share one list with a placeholder at 0 and with every entry named like
     * R.string.other removed. Unlike cities and provinces, stored relationships are matched by id
     * here.
     */
    private fun fetchRelationshipTypes(){

        val relationshiptypes = DataManager.learnerRelationshipList
        val enrollFormRelationshipTypes: MutableList<LearnerRelationship> = relationshiptypes.toMutableList()
        enrollFormRelationshipTypes.add(0, LearnerRelationship(0, "Relationship with Learner"))
        // The removal compares against the localised string, so it drops only entries whose name
        // equals that text in the current locale.
        enrollFormRelationshipTypes.removeAll { it.name == getString(R.string.other) }
        var adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item_province, enrollFormRelationshipTypes)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner).adapter = adapter
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.PRIMARY} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.PRIMARY }?.let { relationshiptype ->
                    requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner)
                        .setSelection(enrollFormRelationshipTypes.indexOfFirst { it.id == relationshiptype.relationship_type?.id })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.primaryrelationshipSpinner).setSelection(0)}
        }

        requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner).adapter = adapter
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.SECONDARY} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.SECONDARY }?.let { relationshiptype ->
                    requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner)
                        .setSelection(enrollFormRelationshipTypes.indexOfFirst { it.id == relationshiptype.relationship_type?.id })
                }
            } else {
                requireView().findViewById<Spinner>(R.id.secondaryrelationshipSpinner).setSelection(0)}
        }

        // The additional caregiver may pick any relationship, including "other", which is its default.
        val allrelationshiptypes = DataManager.learnerRelationshipList
        // No placeholder is inserted, so positions in this list equal those in
        // learnerRelationshipList, and position 0 is a real relationship.
        val enrollFormAllRelationshipTypes: MutableList<LearnerRelationship> = allrelationshiptypes.toMutableList()
        var alladapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item_province, enrollFormAllRelationshipTypes)
        alladapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner).setAdapter(alladapter)
        run {
            if (DataManager.learnerInstance?.caregivers?.firstOrNull {it.status_type == CareGiverStatusType.ADDITIONAL} != null) {
                DataManager.learnerInstance?.caregivers?.firstOrNull { it.status_type == CareGiverStatusType.ADDITIONAL }?.let { relationshiptype ->
                    requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner)
                        .setSelection(enrollFormAllRelationshipTypes.indexOfFirst { it.id == relationshiptype.relationship_type?.id })
                }
            } else {
                // With no stored additional caregiver, the entry named like R.string.other is
                // selected. If no entry has that name, indexOfFirst gives -1.
                requireView().findViewById<Spinner>(R.id.additionalrelationshipSpinner)
                    .setSelection(enrollFormAllRelationshipTypes.indexOfFirst { it.name == getString(R.string.other) })
            }
        }
    }

    /**
     * Resets all three tabs to a white background with dark green text and hides all three
     * sections, then highlights and shows only the one named by viewname. Hiding comes first so
     * that a single section is visible afterwards. The name must match the id suffix, so
     * "Secondary" gives btnSecondary and llSecondary.
     */
    private fun toggleView(viewname: String) {
        requireView().findViewById<Button>(R.id.btnPrimary).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white_color))
        requireView().findViewById<Button>(R.id.btnSecondary).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white_color))
        requireView().findViewById<Button>(R.id.btnAdditional).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white_color))
        requireView().findViewById<Button>(R.id.btnPrimary).setTextColor(ContextCompat.getColor(activity!!, R.color.green_dark))
        requireView().findViewById<Button>(R.id.btnSecondary).setTextColor(ContextCompat.getColor(activity!!, R.color.green_dark))
        requireView().findViewById<Button>(R.id.btnAdditional).setTextColor(ContextCompat.getColor(activity!!, R.color.green_dark))
        requireView().findViewById<LinearLayout>(R.id.llAdditional).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llPrimary).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llSecondary).visibility = View.GONE
         // The chosen tab swaps its colours to a dark green background with black text.
         root?.findViewById<Button?>(resources.getIdentifier("btn" + viewname, "id", activity?.packageName.toString()))?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.green_dark))
        root?.findViewById<Button?>(resources.getIdentifier("btn" + viewname, "id", activity?.packageName.toString()))?.setTextColor(ContextCompat.getColor(activity!!, R.color.black_color))

        root?.findViewById<LinearLayout?>(resources.getIdentifier("ll" + viewname, "id", activity?.packageName.toString()))?.visibility =  View.VISIBLE
   }

    /**
     * Copies address, zip code, and the city and province positions from the primary section into
     * the named section. Positions carry over unchanged because all city spinners share one
     * adapter, and likewise for provinces. For example, a primary city at position 3 sets the
     * secondary city spinner to position 3.
     */
    private fun copyAddressAsPrimary(viewname: String) {
        root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtAddress", "id", activity?.packageName.toString()))?.setText(requireView().findViewById<EditText>(R.id.primary_txtAddress).text.toString())
        root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtZipCode", "id", activity?.packageName.toString()))?.setText(requireView().findViewById<EditText>(R.id.primary_txtZipCode).text.toString())
        root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "citySpinner", "id", activity?.packageName.toString()))?.setSelection(requireView().findViewById<Spinner>(R.id.primarycitySpinner).selectedItemPosition)
        root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "provinceSpinner", "id", activity?.packageName.toString()))?.setSelection(requireView().findViewById<Spinner>(R.id.primaryprovinceSpinner).selectedItemPosition)

    }

    // Spinner lists start with a placeholder entry, hence the offset of one.
    private fun copyAddressAsLearner(viewname: String) {
        // Reads the address, zip code and ids from DataManager.learnerInstance rather than from
        // any view on this page. A city at cityList index 2 selects position 3. A city missing
        // from cityList makes indexOfFirst return -1, and 1 + -1 selects position 0, the
        // placeholder.
        root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtAddress", "id", activity?.packageName.toString()))?.setText(DataManager.learnerInstance.address)
        root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtZipCode", "id", activity?.packageName.toString()))?.setText(DataManager.learnerInstance.zip_code)
        root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "citySpinner", "id", activity?.packageName.toString()))?.setSelection(1 + DataManager.cityList.indexOfFirst { it.id == DataManager.learnerInstance.city?.id } )
        root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "provinceSpinner", "id", activity?.packageName.toString()))?.setSelection(1 + DataManager.provinceList.indexOfFirst { it.id == DataManager.learnerInstance.province?.id } )

    }
    /**
     * Fills the caregiver from the views of one section named by its prefix, so "additional" reads
     * additional_txtName and additionalcitySpinner. City and province become null when their
     * placeholder at position 0 is selected; otherwise they take the selected City or Province
     * object.
     */
    private fun copyCaregiverProps(viewname: String, caregiver: CareGiver){
        // The cast relies on the relationship spinner holding LearnerRelationship items, which is
        // what the adapters set in fetchRelationshipTypes provide. For primary and secondary,
        // position 0 would be the placeholder entry, which formValid rejects for any filled
        // section.
        caregiver.relationship_type = (root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "relationshipSpinner", "id", activity?.packageName.toString()))?.selectedItem as LearnerRelationship)
        caregiver.name = root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtName", "id", activity?.packageName.toString()))?.text.toString()
        caregiver.contact_no = root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtPhone", "id", activity?.packageName.toString()))?.text.toString()
        caregiver.alternative_number = root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtWhatsappNumber", "id", activity?.packageName.toString()))?.text.toString()
        caregiver.email_address = root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtEmail", "id", activity?.packageName.toString()))?.text.toString()
        caregiver.address = root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtAddress", "id", activity?.packageName.toString()))?.text.toString()
        if( root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "citySpinner", "id", activity?.packageName.toString()))?.selectedItemPosition == 0)
        { caregiver.city = null }
        else
        { caregiver.city = (root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "citySpinner", "id", activity?.packageName.toString()))?.selectedItem as City)}
        if( root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "provinceSpinner", "id", activity?.packageName.toString()))?.selectedItemPosition == 0)
        { caregiver.province = null }
        else
        {caregiver.province = (root?.findViewById<Spinner?>(resources.getIdentifier(viewname + "provinceSpinner", "id", activity?.packageName.toString()))?.selectedItem as Province)}
        caregiver.zip_code = root?.findViewById<EditText?>(resources.getIdentifier(viewname + "_txtZipCode", "id", activity?.packageName.toString()))?.text.toString()

    }


}
