/*
 * Shows the signed-in staff member's profile as read-only text and lets them open or pick their
 * document files. On view creation, fetchProfileDetails loads the staff record on a worker thread
 * and keeps it in dataset. Back on the UI thread, binddata fills the fields, and then two
 * percentage requests overwrite the training and mentoring text. Clicks go through onClick: back,
 * the edit screen, the two document rows, which open a gallery picker when no link exists and
 * otherwise open the link, and a fixed job-description link.
 */
package za.org.zalvatro.fragments.MyProfile.MeerkatMyProfile

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.PickSource
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.trimChars
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Staff

class MeerkatMyProfileStep2Fragment : Fragment(), View.OnClickListener {
    /**
     * Stays null until the repository callback stores the record, so a document tap before loading
     * finishes takes the upload branch.
     */
    var dataset: Staff? = null
    /**
     * Becomes true when the contract row is tapped while the record has no contract link, before
     * any permission check.
     */
    var isContractClicked: Boolean = false
    /**
     * Becomes true when the police clearance row is tapped while the record has no clearance link,
     * before any permission check.
     */
    var isPoliceClearanceClicked: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.meerkat_my_profile_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fetch starts before the listeners below are attached, but its results are bound
        // later on the UI thread, so this order does not affect binding.
        fetchProfileDetails()

        requireView().findViewById<TextView>(R.id.tv_schoolname).text = DataManager.Factory.schoolInstance.name.toString()
        requireView().findViewById<TextView>(R.id.tv_schoolname_label).text = "Teacher Profile"

        // These three fields cannot be edited on this screen; changes go through the edit fragment
        // opened by tvEdit.
        requireView().findViewById<TextView>(R.id.tv_first_name).isEnabled = false
        requireView().findViewById<TextView>(R.id.tv_preferred_name).isEnabled = false
        requireView().findViewById<TextView>(R.id.tv_mobile_number).isEnabled = false

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_upload_signed_contract_view)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_upload_Police_Clearance).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_JobDescription).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                this.activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.tvEdit -> {
                // if user click edit button, trigger the edit fragment
                val fragment = EditMeerkatMyProfileFragment()
                HomeScreen.homeScreen?.loadPage(fragment)
            }
            za.org.zalvatro.giraffe.R.id.tv_upload_Police_Clearance -> {
                // This tests for null or empty, but binddata tests only for null, so an empty
                // string shows "View" yet still opens the picker here.
                if (dataset?.police_clearance_document.isNullOrEmpty()) {
                    // If url is null or empty then upload file
                    isPoliceClearanceClicked = true
                    val preference = UserPreference.instance(activity!!)
                    // The picker opens only when the stored permitCamera preference is true;
                    // otherwise the tap only sets the flag.
                    if (with(UserPreference) { preference.permitCamera }) {
                        val intent =
                            Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                        startActivityForResult(intent, PickSource.GALLERY.apply())
                    }
                } else {
                    // open the link in external browser
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(dataset?.police_clearance_document)
                        )
                    )
                }
            }
            za.org.zalvatro.giraffe.R.id.tv_upload_signed_contract_view -> {
                // Same rule as the police clearance row: no link means pick a gallery image, and a
                // link means view it.
                if (dataset?.signed_contract.isNullOrEmpty()) {
                    // If url is null or empty then upload file
                    isContractClicked = true

                    val preference = UserPreference.instance(activity!!)
                    if (with(UserPreference) { preference.permitCamera }) {
                        val intent =
                            Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                        startActivityForResult(intent, PickSource.GALLERY.apply())
                    }
                } else {
                    // open the link in external browser
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(dataset?.signed_contract)
                        )
                    )
                }
            }
            za.org.zalvatro.giraffe.R.id.btn_JobDescription -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/nest/nest-resources/2")
                    )
                )

            }
        }
    }

    private fun fetchProfileDetails() {
        // The school id, an attached activity and a stored user_role_id are all required here,
        // because each !! throws when its value is missing.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val userRoleId = with(UserPreference) { (UserPreference.instance(activity!!)).user_role_id }!!
        var loader: Dialog? = null
        // A loader is shown only when an activity is attached, so loader can stay null and the
        // later dismiss does nothing.
        activity?.let {
            loader = showloader(it)
        }
        thread {
            DataFacade(activity).staffRepository.getStaff(
                schoolId,
                userRoleId
            ) {
                // A null result is treated as a failed fetch: the offline confirmation is shown
                // and nothing is bound.
                if (it == null) {
                    activity?.let { showOfflineConfirmation(it) }
                } else {
                    dataset = it
                    activity?.runOnUiThread {
                        // The view may already be gone by the time the callback runs, for example
                        // after navigating away, and requireView would throw then.
                        if (view == null) return@runOnUiThread
                        binddata()
                        // The role id is passed as the staff id to both percentage requests, and
                        // they run after binddata so their values replace its status text.
                        fetchAttendancePercentage(userRoleId)
                        fetchModulesAttendancePercentage(userRoleId)
                    }
                }
            }
            // Runs on the worker thread once getStaff returns.
            loader?.dismiss()
        }
    }

    internal fun binddata() {
        val cities = DataManager.Factory.cityList.toMutableList()
        val provinces = DataManager.Factory.provinceList.toMutableList()

        // With no matching qualification type the text becomes "-".
        requireView().findViewById<TextView>(R.id.tv_qualification).text = DataManager.Factory.qualificationTypeList.firstOrNull { it.id == dataset?.qualification_type_id }?.name ?: "-"
        // A null salary becomes the text "null", since toString is called on a nullable value.
        requireView().findViewById<TextView>(R.id.tv_current_salary).text = dataset?.contracted_salary.toString()
        requireView().findViewById<TextView>(R.id.tv_government_id).text = (dataset?.id_number ?: "")
        // "Y" or "N" depends only on whether the link is non-null; with no link, the upload row is
        // hidden rather than relabelled.
        requireView().findViewById<TextView>(R.id.tv_police_clearance).text = if(dataset?.police_clearance_document != null) "Y" else "N"
        if(dataset?.police_clearance_document != null) {
            requireView().findViewById<TextView>(R.id.tv_upload_Police_Clearance).text = "View"
        } else {
            requireView().findViewById<TextView>(R.id.tv_upload_Police_Clearance).visibility =
                View.INVISIBLE
        }

        requireView().findViewById<TextView>(R.id.tv_signed_contract).text = if(dataset?.signed_contract != null) "Y" else "N"
        if(dataset?.signed_contract != null) {
            requireView().findViewById<TextView>(R.id.tv_upload_signed_contract_view).text =
                "View"
        } else {
            requireView().findViewById<TextView>(R.id.tv_upload_signed_contract_view).visibility =
                View.INVISIBLE
        }

        requireView().findViewById<TextView>(R.id.tv_first_name).text =
            dataset?.first_name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_preferred_name).text =
            dataset?.middle_name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_last_name).text =
            dataset?.last_name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_mobile_number).text =
            dataset?.contact_no ?: "-"
        requireView().findViewById<TextView>(R.id.tv_whatsapp_number).text =
            dataset?.alternative_number ?: "-"
        requireView().findViewById<TextView>(R.id.tv_email_address).text =
            dataset?.email_address ?: "-"

        // Joins the address, city name and province name with spaces, using an empty string for
        // each missing part; for example "12 Main", a matching city "A" and no province give "12
        // Main A " before trimChars. Every city and province in the lists needs a non-null id, or
        // the !! throws.
        requireView().findViewById<TextView>(R.id.tv_address).text =
            ((dataset?.kin_address ?: "") + " " +"${cities.firstOrNull { it.id!! == dataset?.kin_city_id }?.name?: ""} " + "${provinces.firstOrNull { it.id!! == dataset?.kin_province_id }?.name?: ""}").trimChars(',')

        // This status text is only a fallback; fetchAttendancePercentage replaces it when it gets
        // a non-empty value.
        requireView().findViewById<TextView>(R.id.tv_training).text =
            dataset?.training_status ?: "-"
        requireView().findViewById<TextView>(R.id.tv_mentoring).text =
            dataset?.mentoring_status ?: "-"


    }

    /**
     * An empty result leaves the training text alone; a value such as "75" shows "75%". The view
     * check skips the update when the view has already been destroyed.
     */
    internal fun fetchAttendancePercentage(staffId: String){
        val schoolId = DataManager.Factory.schoolInstance.id!!
        DataFacade(activity).staffRepository.fetchStaffAttendancePercentage(
            schoolId,
            staffId
        ) {
            if (it.isNotEmpty() && view != null) {
                requireView().findViewById<TextView>(R.id.tv_training).text =
                    "${it}%"
            }
        }
    }

    /**
     * Works like fetchAttendancePercentage but writes to the mentoring field, so "40" becomes
     * "40%" and an empty result keeps the mentoring status.
     */
    internal fun fetchModulesAttendancePercentage(staffId: String){
        val schoolId = DataManager.Factory.schoolInstance.id!!
        DataFacade(activity).staffRepository.fetchStaffModulesAttendancePercentage(
            schoolId,
            staffId
        ) {
            if (it.isNotEmpty() && view != null) {
                requireView().findViewById<TextView>(R.id.tv_mentoring).text =
                    "${it}%"
            }
        }
    }
}
