/*
 * Collects the second page of staff registration: the staff email, next-of-kin name, phone, email
 * and address, plus a relationship, city and province chosen from spinners. All values are read
 * from and written to the shared DataManager.Factory.staffInstance, so they survive moving between
 * steps. When the view is created, the text fields are filled from that instance and each spinner
 * is loaded with a placeholder row and preselected. Only after that are the selection listeners
 * attached, and from then on they write spinner choices straight back into the instance. The Next
 * button validates the form, copies the text fields into the instance with saveState, and asks
 * HomeScreen to show step 3.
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
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.StaffRelationship

class RegisterStaffStep2Fragment : Fragment(), View.OnClickListener  {

    /**
     * Holds the inflated layout from onCreateView; the other methods reach views through
     * requireView() instead.
     */
    private var root:View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.my_staff_view_screen_08, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The text fields are bound first, then the three spinners are filled and preselected from
        // the stored values.
        databind()
        fetchRelationshipTypes()
        fetchCities()
        fetchProvinces()

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)

        // Listeners are set last, after every adapter and initial selection is already in place.
        setOnItemSelectedListeners()
    }

    override fun onClick(v: View?) {
        // Only the Next button is handled; other views fall through the when without effect.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                // If validation fails, nothing is saved and the user stays on this page with the
                // error shown.
                if (formValid()) {
                    saveState()
                    HomeScreen.homeScreen?.loadPage(RegisterStaffStep3Fragment(), "Staff")
                }
            }
        }
    }

    /**
     * Each listener maps position 0, the placeholder row inserted by the matching fetch method, to
     * null. Any other position stores the selected model object, so the instance always holds
     * either null or a real entry.
     */
    private fun setOnItemSelectedListeners() {

        requireView().findViewById<Spinner>(R.id.citySpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing the placeholder clears a city chosen earlier rather than keeping the
                // old value.
                if (position == 0) {
                    DataManager.Factory.staffInstance.kin_city = null
                    return
                }

                DataManager.Factory.staffInstance.kin_city = parent?.selectedItem as City
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        requireView().findViewById<Spinner>(R.id.provinceSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.Factory.staffInstance.kin_province = null
                    return
                }

                DataManager.Factory.staffInstance.kin_province = parent?.selectedItem as Province
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        requireView().findViewById<Spinner>(R.id.relationships).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.Factory.staffInstance.kin_relationship_type = null
                    return
                }

                DataManager.Factory.staffInstance.kin_relationship_type = parent?.selectedItem as StaffRelationship
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * The stored values are written into the inputs when the page opens, so going back to this
     * step shows what was entered before.
     */
    private fun databind() {
        requireView().findViewById<EditText>(R.id.txtEmail).setText(DataManager.Factory.staffInstance.email_address)
        requireView().findViewById<EditText>(R.id.txtRelativeName).setText(DataManager.Factory.staffInstance.kin_name)
        requireView().findViewById<EditText>(R.id.txtRelativePhone).setText(DataManager.Factory.staffInstance.kin_contact_no)
        requireView().findViewById<EditText>(R.id.txtRelativeEmail).setText(DataManager.Factory.staffInstance.kin_email_address)
        requireView().findViewById<EditText>(R.id.address).setText(DataManager.Factory.staffInstance.kin_address)
    }

    /**
     * Spinner values are not handled here because their listeners already store them. Only the
     * staff email is trimmed; the next-of-kin fields are saved exactly as typed.
     */
    private fun saveState() {
        DataManager.Factory.staffInstance.email_address = requireView().findViewById<EditText>(R.id.txtEmail).text.toString().trim()
        DataManager.Factory.staffInstance.kin_name = requireView().findViewById<EditText>(R.id.txtRelativeName).text.toString()
        DataManager.Factory.staffInstance.kin_contact_no = requireView().findViewById<EditText>(R.id.txtRelativePhone).text.toString()
        DataManager.Factory.staffInstance.kin_email_address = requireView().findViewById<EditText>(R.id.txtRelativeEmail).text.toString()
        DataManager.Factory.staffInstance.kin_address = requireView().findViewById<EditText>(R.id.address).text.toString()
    }

    private fun formValid():Boolean {

        // The relationship is required and is checked first, so a missing choice shows a toast
        // before any field errors appear.
        if (requireView().findViewById<Spinner>(R.id.relationships).selectedItemPosition == 0) {
            Toast.makeText(activity, "Please select the relationship from the list",Toast.LENGTH_SHORT).show()
            return false
        }

        // A non-empty relative email and a non-empty staff email must each be valid. The
        // next-of-kin name is then always checked.
        if (requireView().findViewById<EditText>(R.id.txtRelativeEmail).text.toString().count() > 0) {
            if (!requireView().findViewById<EditText>(R.id.txtRelativeEmail).validate(
                    "Enter a valid email address.") { s -> s.validateEmail() }) return false
        }
        if (requireView().findViewById<EditText>(R.id.txtEmail).text.toString().count() > 0) {
            if (!requireView().findViewById<EditText>(R.id.txtEmail).validate(
                    "Enter a valid email address.") { s -> s.validateEmail() }) return false
        }

        // The name must pass both the validateRequired check and isNotBlank; because of &&, the
        // second check runs only when the first passes.
        return requireView().findViewById<EditText>(R.id.txtRelativeName).validate(getString(R.string.this_field_is_required)) { s -> s.validateRequired() } &&
                requireView().findViewById<EditText>(R.id.txtRelativeName).validate(getString(R.string.this_field_is_required)) { s -> s.isNotBlank() }
    }

    /**
     * Fills the relationship spinner with a placeholder in front of the shared list and reselects
     * the stored choice.
     */
    private fun fetchRelationshipTypes() {
        // toMutableList makes a new list, so adding the placeholder leaves DataManager's shared
        // list unchanged.
        val relationships = DataManager.Factory.staffRelationshipList.toMutableList()
        // The placeholder sits at position 0 with id 0, which the listener and formValid both
        // treat as no selection.
        relationships.add(0, StaffRelationship(0, "Relationship with Staff"))

        val adapter =
            ArrayAdapter(
                activity!!,
                R.layout.custom_spinner_item_province,
                relationships
            )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.relationships).adapter = adapter

        val index:Int

        // The stored relationship is found by id rather than by object identity. For example, the
        // list [placeholder, A(id 5), B(id 7)] with a stored id of 7 gives index 2.
        if (DataManager.Factory.staffInstance.kin_relationship_type != null) {
            index = relationships.indexOfFirst { it.id == DataManager.Factory.staffInstance.kin_relationship_type?.id }
            // Passing false to setSelection selects the row without animation.
            requireView().findViewById<Spinner>(R.id.relationships).setSelection(index,false)
        }
        else {
            requireView().findViewById<Spinner>(R.id.relationships).setSelection(0, false)
        }
    }

    /**
     * Does the same as fetchRelationshipTypes for cities, with a Select City placeholder in front
     * of DataManager's city list.
     */
    private fun fetchCities() {
        val cities = DataManager.Factory.cityList.toMutableList()
        cities.add(0, City(0, "Select City"))

        val adapter =
            ArrayAdapter(
                activity!!,
                R.layout.custom_spinner_item_province,
                cities
            )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.citySpinner).adapter = adapter

        val index:Int

        // A city already stored in the instance is reselected by its id; otherwise the placeholder
        // is shown.
        if (DataManager.Factory.staffInstance.kin_city != null) {
            index = cities.indexOfFirst { it.id == DataManager.Factory.staffInstance.kin_city?.id }
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(index,false)
        }
        else {
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0, false)
        }
    }

    /**
     * Does the same as fetchRelationshipTypes for provinces, with a Select Province placeholder at
     * position 0.
     */
    private fun fetchProvinces() {

        val provinces = DataManager.Factory.provinceList.toMutableList()
        provinces.add(0, Province(0, "Select Province"))

        val adapter =
            ArrayAdapter(
                activity!!,
                R.layout.custom_spinner_item_province,
                provinces
            )

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.provinceSpinner).adapter = adapter

        val index:Int

        // A province already stored in the instance is reselected by its id; otherwise the
        // placeholder is shown.
        if (DataManager.Factory.staffInstance.kin_province != null) {
            index = provinces.indexOfFirst { it.id == DataManager.Factory.staffInstance.kin_province?.id }
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(index,false)
        }
        else {
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0, false)
        }
    }
}
