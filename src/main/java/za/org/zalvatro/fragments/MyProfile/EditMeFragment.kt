/*
 * Shows a franchisee profile form that can be edited and saved. Province and city spinners are
 * filled from DataManager, each with a placeholder at index 0. The franchisee record is then
 * fetched on a background thread, stored in dataset, and bound into the fields on the UI thread.
 * On save, the field values are copied back into the same dataset object and posted through the
 * school repository. The spinner adapters are built synchronously before the fetch starts, so they
 * exist by the time binddata sets their positions.
 */
package za.org.zalvatro.fragments.MyProfile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.view.WindowManager

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.Province

/**
 * Implements View.OnClickListener itself, so both the Save and Back buttons route through onClick.
 */
class EditMeFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_me_step2, container, false)
    }

    /**
     * Stays null until the fetch returns a record. A save attempted before then does nothing.
     */
    var dataset: Franchisee? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_schoolname).text= DataManager.schoolInstance.name.toString()
        requireView().findViewById<TextView>(R.id.tv_schoolname_label).text= getString(R.string.franchisee_profile)

        // These run before fetchProfileDetails so both spinners already have adapters when
        // binddata selects positions.
        fetchProvinces()
        fetchCities()

        fetchProfileDetails()

        // All eight fields are disabled here, and makeEditableControls then re-enables six of
        // them. First name and preferred name stay read-only.
        requireView().findViewById<EditText>(R.id.tv_first_name).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_preferred_name).isEnabled =false
        requireView().findViewById<EditText>(R.id.tv_last_name).isEnabled =false
        requireView().findViewById<EditText>(R.id.tv_mobile_number).isEnabled =false
        requireView().findViewById<EditText>(R.id.tv_whatsapp_number).isEnabled =false
        requireView().findViewById<EditText>(R.id.tv_email_address).isEnabled =false
        requireView().findViewById<EditText>(R.id.tv_address).isEnabled =false
        requireView().findViewById<EditText>(R.id.tv_ZipCode).isEnabled =false

        makeEditableControls()

        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            // Save goes ahead only when formValid returns true. Otherwise nothing is written and
            // no loader is shown.
            za.org.zalvatro.giraffe.R.id.btnSave -> {
                if (formValid()) {
                    updateProfile()
                }
            }
        }
    }
    /**
     * Copies DataManager.cityList before inserting City(0, "Select City"), so the shared list
     * keeps its original indices. For example, three cities give an adapter of four entries, with
     * the placeholder at 0.
     */
    private fun fetchCities() {
        val cityList = DataManager.cityList.toMutableList()
        cityList.add(0, City(0 , "Select City"))
        val spinAdapter = ArrayAdapter(activity as Context, R.layout.custom_spinner_item_province, cityList)
        spinAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.citySpinner).adapter = spinAdapter
        requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0, false)
    }

    /**
     * Same pattern as fetchCities. The copied province list gets a placeholder Province with id 0
     * at index 0, and the spinner starts on it.
     */
    private fun fetchProvinces() {
        val provinceList = DataManager.provinceList.toMutableList()
        provinceList.add(0, Province(0).apply{ this.name ="Select Province"})
        val spinAdapter = ArrayAdapter(activity as Context, R.layout.custom_spinner_item_province, provinceList)
        spinAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.provinceSpinner).adapter = spinAdapter
        requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
    }

    private fun fetchProfileDetails() {

        // Throws before any loader is shown if the school has no franchisee id.
        val _franchisee_id = DataManager.schoolInstance.franchisee_id ?: throw NullPointerException()

        val _dialog = activity?.showloader()

        // thread(true) starts the worker immediately. A null result triggers the offline
        // confirmation. A record is stored in dataset, and binding is posted to the UI thread. The
        // view != null check skips binding if the view is gone by the time the post runs.
        thread(true) {
            DataFacade(activity)
                .schoolRepository.getFranchiseeById(_franchisee_id) {

                    if(it == null)
                        activity?.showOfflineConfirmation()
                    else {
                        dataset = it
                        activity?.runOnUiThread { if (view != null) binddata() }
                    }
                }
            // The loader is dismissed from the worker thread once getFranchiseeById returns.
            _dialog?.dismiss()
        }
    }

    /**
     * Fills every field from dataset, using an empty string wherever the person, address or value
     * is null. It then positions both spinners to match the stored ids.
     */
    internal fun binddata() {

        requireView().findViewById<EditText>(R.id.tv_first_name).setText(dataset?.person?.first_name ?: "")
        requireView().findViewById<EditText>(R.id.tv_preferred_name).setText(dataset?.person?.preferred_name ?: "".toSafeString())
        requireView().findViewById<EditText>(R.id.tv_last_name).setText(dataset?.person?.last_name ?: "".toSafeString())
        requireView().findViewById<EditText>(R.id.tv_mobile_number).setText(dataset?.person?.contact_no ?: "")
        requireView().findViewById<EditText>(R.id.tv_whatsapp_number).setText(dataset?.person?.alternative_number ?: "")
        requireView().findViewById<EditText>(R.id.tv_email_address).setText(dataset?.person?.email ?: "")
        requireView().findViewById<EditText>(R.id.tv_address).setText(dataset?.person?.person_address?.address ?: "")
        requireView().findViewById<EditText>(R.id.tv_ZipCode).setText(dataset?.person?.person_address?.zip_code ?: "".toSafeString())

        // Spinner positions are shifted by one for the placeholder entry at index 0
        val myArr = DataManager.cityList.toMutableList()
        val id = dataset?.person?.person_address?.city_id

        if(id != null) {
            // indexOfFirst searches the unshifted DataManager list, and inc() moves the result
            // past the placeholder. A city at list index 2 becomes spinner position 3. An id that
            // is not in the list gives -1, which inc() turns into 0, the placeholder.
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(myArr.indexOfFirst { k -> k.id == dataset?.person?.person_address?.city_id }.inc())
        }
        else{
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0)
        }

        val provinces = DataManager.provinceList.toMutableList()
        val regionId = dataset?.person?.person_address?.region_id
        if(regionId != null) 
            // Same shift for provinces, matched on region_id. An unknown region_id falls back to
            // position 0.
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(provinces.indexOfFirst { k -> k.id == dataset?.person?.person_address?.region_id }.inc())
        else
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
    }
    /**
     * Re-enables the six editable fields. Any field left out here stays disabled from
     * onViewCreated.
     */
    private fun makeEditableControls() {
        requireView().findViewById<EditText>(R.id.tv_last_name).isEnabled =true
        requireView().findViewById<EditText>(R.id.tv_mobile_number).isEnabled =true
        requireView().findViewById<EditText>(R.id.tv_whatsapp_number).isEnabled =true
        requireView().findViewById<EditText>(R.id.tv_email_address).isEnabled =true
        requireView().findViewById<EditText>(R.id.tv_address).isEnabled =true
        requireView().findViewById<EditText>(R.id.tv_ZipCode).isEnabled =true

    }
    /**
     * Writes the form into the existing dataset object rather than a copy. If dataset is still
     * null, every safe-call assignment does nothing and the method later returns before saving.
     */
    private fun updateProfile() {

        dataset?.person?.first_name = requireView().findViewById<EditText>(R.id.tv_first_name).text.toString()
        dataset?.person?.preferred_name = requireView().findViewById<EditText>(R.id.tv_preferred_name).text.toString()
        dataset?.person?.last_name = requireView().findViewById<EditText>(R.id.tv_last_name).text.toString()
        dataset?.person?.contact_no = requireView().findViewById<EditText>(R.id.tv_mobile_number).text.toString()
        dataset?.person?.alternative_number = requireView().findViewById<EditText>(R.id.tv_whatsapp_number).text.toString()
        dataset?.person?.email = requireView().findViewById<EditText>(R.id.tv_email_address).text.toString()
        dataset?.person?.person_address?.address = requireView().findViewById<EditText>(R.id.tv_address).text.toString()
        // If the placeholder is still selected, the placeholder's id of 0 is stored as city_id.
        dataset?.person?.person_address?.city_id = (requireView().findViewById<Spinner>(R.id.citySpinner).selectedItem as City).id ?: 0
        dataset?.person?.person_address?.zip_code = requireView().findViewById<EditText>(R.id.tv_ZipCode).text.toString()
        dataset?.person?.person_address?.region_id = (requireView().findViewById<Spinner>(R.id.provinceSpinner).selectedItem as Province).id ?: 0
        // province_id always receives the same value as region_id, which comes from the province
        // spinner.
        dataset?.person?.person_address?.province_id = dataset?.person?.person_address?.region_id ?: 0

        dataset?.person?.date_of_birth = dataset?.person?.date_of_birth
        dataset?.person?.gender = dataset?.person?.gender
        dataset?.person?.country_of_birth = dataset?.person?.country_of_birth
        dataset?.person?.race = dataset?.person?.race

        // Replaces null numeric fields with 0 and null document fields with an empty string, so
        // these values are never null in the saved record.
        dataset?.current_salary = dataset?.current_salary ?: 0
        dataset?.government_document_id = dataset?.government_document_id ?: ""
        dataset?.government_document_type = dataset?.government_document_type ?: ""
        dataset?.upfront_fee = dataset?.upfront_fee ?: 0
        dataset?.total_fee = dataset?.total_fee ?: 0
        dataset?.police_clearance_status = dataset?.police_clearance_status ?: 0

        // The franchisee id is checked before dataset. A missing id throws even when there is
        // nothing to save.
        val _franchisee_id = DataManager.schoolInstance.franchisee_id ?: throw NullPointerException()
        val _dataset = dataset ?: return
        val _dialog = activity?.showloader()

        // The save runs on a new thread. Its callback posts the success dialog to the UI thread,
        // and the loader is dismissed from the worker once saveFranchisee returns.
        thread(true) {
            DataFacade(activity)
                .schoolRepository
                .saveFranchisee(_franchisee_id, _dataset) {
                    activity?.runOnUiThread {
                        showSuccessDialog()
                    }
                }
            _dialog?.dismiss()
        }

    }
    /**
     * Builds a modal dialog that cannot be cancelled. Its Close button dismisses it and then
     * navigates back, which is the only way out.
     */
    internal fun showSuccessDialog() {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.profile_updated_success_message, null)
        val mBuilder = Dialog(activity as Context)

        customView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)
            .setOnClickListener {
                mBuilder.dismiss()
                activity?.onBackPressed()
            }
        val layoutParams = WindowManager.LayoutParams()
        // Starts from the dialog window's current attributes, then overrides size and gravity
        // before they are applied.
        layoutParams.copyFrom(mBuilder.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBuilder.setContentView(customView)
        mBuilder.setCancelable(false)
        mBuilder.window?.attributes = layoutParams
        // Applied after the attributes, this keeps the full width but replaces the height with
        // WRAP_CONTENT.
        mBuilder.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        mBuilder.show()
    }

    /**
     * Only the email field is checked. The result comes from the validate extension, using
     * validateEmail as the predicate and the given message.
     */
    private fun formValid() : Boolean {
        val emailField = requireView().findViewById<EditText>(R.id.tv_email_address)
        return emailField.validate("Enter a valid email address.") { s -> s.validateEmail() }
    }
}
