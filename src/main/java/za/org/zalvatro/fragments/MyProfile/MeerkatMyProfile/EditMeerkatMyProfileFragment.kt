/*
 * Shows a form for editing the signed-in staff member's own profile and saves the changes. When
 * the view is created, the province and city spinners are filled from DataManager's lists with an
 * id-0 placeholder at position 0. A Staff record is then loaded on a worker thread into dataset
 * and copied into the fields on the UI thread. On save, only the email is validated; the editable
 * fields and spinner choices are written back into the same dataset, and it is sent with editStaff
 * on a worker thread. A success dialog follows, and its close button opens
 * MeerkatMyProfileStep1Fragment.
 */
package za.org.zalvatro.fragments.MyProfile.MeerkatMyProfile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.Staff

/**
 * Edit Meerkat Profile Fragment
 * Basic profile editing functionality
 */
class EditMeerkatMyProfileFragment : Fragment(), View.OnClickListener {
    /**
     * Shared by loading, binding and saving: set from the getStaff callback, read by binddata,
     * then changed in place by updateprofile before being passed to editStaff. It stays null if
     * loading fails, and saving then does nothing.
     */
    var dataset: Staff? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.edit_meerkat_profile, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The spinners are filled before the fetch starts, so the positions binddata later selects
        // already exist, with the placeholder at 0.
        fetchProvinces()
        fetchCities()
        fetchProfileDetails()
        
        view.findViewById<TextView>(R.id.tv_schoolname).text = DataManager.schoolInstance.name.toString()
        view.findViewById<TextView>(R.id.tv_schoolname_label).text = "Teacher Profile"
        // These two fields are display only, because updateprofile never reads first_name or
        // middle_name back from them.
        view.findViewById<EditText>(R.id.tv_first_name).isEnabled = false
        view.findViewById<EditText>(R.id.tv_preferred_name).isEnabled = false
        
        // Setup click listeners
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnSave).setOnClickListener(this)
    }
    
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                // Handle back button click
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.btnSave -> {
                // An invalid form changes nothing in dataset and sends no request.
                if (formValid()) {
                    updateprofile()
                }
            }
        }
    }
    
    private fun fetchCities() {
        // toMutableList makes a copy, so inserting the placeholder leaves DataManager.cityList
        // itself unchanged.
        val cities = DataManager.cityList.toMutableList()
        cities.add(0, City(0, "Select City"))
        val adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item_province, cities)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        view!!.findViewById<Spinner>(R.id.citySpinner).adapter = adapter
        view!!.findViewById<Spinner>(R.id.citySpinner).setSelection(0, false)
    }
    
    /**
     * Works like fetchCities, but the placeholder Province is built with id 0 and its name is set
     * afterwards.
     */
    private fun fetchProvinces() {
        val provinces = DataManager.provinceList.toMutableList()
        val province = Province(0)
        province.name = "Select Province"
        provinces.add(0, province)
        val adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item_province, provinces)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        view!!.findViewById<Spinner>(R.id.provinceSpinner).adapter = adapter
        view!!.findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
    }
    
    private fun fetchProfileDetails() {
        // Both !! checks throw on the calling thread before any worker thread starts if the school
        // id or stored role id is missing.
        val schoolId = DataManager.schoolInstance.id!!
        val preferences = UserPreference.instance(activity!!)
        val user_role_id = with(UserPreference) { preferences.user_role_id }!!
        val progressDialog = activity?.showloader()
        
        // getStaff runs off the main thread; its callback may touch the UI only through
        // runOnUiThread.
        thread {
            DataFacade(activity).staffRepository.getStaff(schoolId, user_role_id) { staff ->
                if (staff == null) {
                    // When staff is null, the offline prompt is shown, dataset keeps its previous
                    // value and binddata is skipped.
                    activity?.let { it.showOfflineConfirmation() }
                    return@getStaff
                }
                dataset = staff
                
                activity?.runOnUiThread {
                    // The fragment's view may have been destroyed while loading; binding is then
                    // skipped instead of failing on view!!.
                    if (view == null) return@runOnUiThread
                    binddata()
                }
            }
            // The loader is dismissed from the worker thread once getStaff returns.
            progressDialog?.dismiss()
        }
    }
    
    /**
     * Copies dataset into the form, with toSafeString used on every value. Note that middle_name
     * fills the preferred-name field.
     */
    fun binddata() {
        view!!.findViewById<EditText>(R.id.tv_first_name)
            .setText("${dataset?.first_name.toSafeString()}")
        view!!.findViewById<EditText>(R.id.tv_preferred_name)
            .setText("${dataset?.middle_name.toSafeString()}")
        view!!.findViewById<EditText>(R.id.tv_last_name).setText("${dataset?.last_name.toSafeString()}")
        view!!.findViewById<EditText>(R.id.tv_mobile_number)
            .setText("${dataset?.contact_no.toSafeString()}")
        view!!.findViewById<EditText>(R.id.tv_whatsapp_number)
            .setText("${dataset?.alternative_number.toSafeString()}")
        view!!.findViewById<EditText>(R.id.tv_email_address)
            .setText("${dataset?.email_address.toSafeString()}")
        view!!.findViewById<EditText>(R.id.tv_address).setText("${dataset?.kin_address.toSafeString()}")
        view!!.findViewById<EditText>(R.id.tv_ZipCode)
            .setText("${dataset?.kin_zip_code.toSafeString()}")
            
        // Spinner position is shifted by one for the placeholder entry
        val cities = DataManager.cityList.toMutableList()
        // Example: if kin_city_id is 7 and that city is at index 2 of cityList, position 3 is
        // selected. An id not in the list gives -1 + 1 = 0, which is the placeholder.
        if (dataset?.kin_city_id != null) {
            val spinner = view!!.findViewById<Spinner>(R.id.citySpinner)
            spinner.setSelection(
                cities.indexOfFirst { city -> city.id == dataset?.kin_city_id } + 1
            )
        } else {
            view!!.findViewById<Spinner>(R.id.citySpinner).setSelection(0)
        }
        
        // This is a fresh copy without the placeholder, so the same +1 shift applies as for
        // cities.
        val provinces = DataManager.provinceList.toMutableList()
        if (dataset?.kin_province_id != null) {
            val spinner = view!!.findViewById<Spinner>(R.id.provinceSpinner)
            spinner.setSelection(
                provinces.indexOfFirst { province -> province.id == dataset?.kin_province_id } + 1
            )
        } else {
            view!!.findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
        }
    }
    
    private fun formValid(): Boolean {
        var valid = true
        
        val txtPersonalEmailAddress = view!!.findViewById<EditText>(R.id.tv_email_address)
        // The email field's text is checked with validateEmail, and the message is handed to
        // validate for the failing case.
        if (!txtPersonalEmailAddress.validate("Enter a valid email address.") {
                it.validateEmail()
            }) {
            valid = false
        }
        
        return valid
    }
    
    private fun updateprofile() {
        // Does nothing if the profile never loaded, so there is no record to update.
        if (dataset == null) return
        dataset?.last_name = view!!.findViewById<EditText>(R.id.tv_last_name).text.toString()
        dataset?.alternative_number =
            view!!.findViewById<EditText>(R.id.tv_whatsapp_number).text.toString()
        dataset?.email_address = view!!.findViewById<EditText>(R.id.tv_email_address).text.toString()
        dataset?.kin_address = view!!.findViewById<EditText>(R.id.tv_address).text.toString()
        dataset?.kin_zip_code = view!!.findViewById<EditText>(R.id.tv_ZipCode).text.toString()
        // The placeholder entries carry id 0, so leaving the placeholder selected
        // yields 0.
        dataset?.kin_city_id = (view!!.findViewById<Spinner>(R.id.citySpinner).selectedItem as City).id
        // Unlike the text fields, these casts depend on the adapters that fetchCities and
        // fetchProvinces set up holding City and Province items.
        dataset?.kin_province_id =
            (view!!.findViewById<Spinner>(R.id.provinceSpinner).selectedItem as Province).id
        // Both dates must be present; a null date throws here.
        dataset?.date_of_birth =
            Utils.formatAppDate(dataset?.date_of_birth!!)
        dataset?.started_on = Utils.formatAppDate(dataset?.started_on!!)
        // employment_type_id is taken from the nested employment_type and becomes null if that
        // object is null.
        dataset?.employment_type_id = dataset?.employment_type?.id
        dataset?.contact_no = view!!.findViewById<EditText>(R.id.tv_mobile_number).text.toString()
        
        val schoolId = DataManager.schoolInstance.id!!
        val progressDialog = activity?.showloader()
        // The callback's result is not inspected; the success dialog is shown whenever the
        // callback runs, and the loader is dismissed after editStaff returns.
        thread {
            DataFacade(activity).staffRepository.editStaff(
                dataset!!,
                schoolId
            ) {
                activity?.runOnUiThread {
                    showSuccessDialog()
                }
            }
            progressDialog?.dismiss()
        }
    }
    
    /**
     * Shows a non-cancelable confirmation dialog whose only exit is its close button.
     */
    fun showSuccessDialog() {
        val li =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = li.inflate(R.layout.profile_updated_success_message, null)
        val dialog = Dialog(activity!!)
        
        v.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose).setOnClickListener {
            dialog.dismiss()
            val fragment = MeerkatMyProfileStep1Fragment()
            // Navigation goes through the static HomeScreen.homeScreen; if that is null, the
            // dialog closes and no page is loaded.
            HomeScreen.homeScreen?.loadPage(fragment)
        }
        val layoutParams = WindowManager.LayoutParams()
        // The dialog window's current attributes are copied first, so only size and gravity are
        // overridden.
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(v)
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        // This runs after the attributes are applied, so the height ends up WRAP_CONTENT rather
        // than MATCH_PARENT: full width, content height.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
