/*
 * Shows the current school's franchisee profile. On view creation it loads the franchisee on a
 * background thread, stores it in dataset and binds its fields into read-only text views. Tapping
 * the police clearance or signed contract entry opens the stored document when one exists.
 * Otherwise it picks a gallery image, first asking for camera and storage permissions if the
 * preference isn't set. onActivityResult passes the bitmap to one of two uploads chosen by
 * isContractClicked; each writes a PNG, sends it through SchoolService, copies the returned string
 * into dataset and saves the whole franchisee through updateProfile.
 */
package za.org.zalvatro.fragments.MyProfile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.PickSource
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.trimChars
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.service.SchoolService

/**
 * Acts as its own click listener, so the single onClick below handles every view registered in
 * onViewCreated.
 */
class MeFragment : Fragment(),View.OnClickListener {

    /**
     * Null until fetchProfileDetails' callback assigns it; binddata, the click branches and both
     * uploads read it, and the uploads write their document field into it before updateProfile
     * saves it.
     */
    var dataset : Franchisee? =null
    /**
     * Set true by the contract tap and false by the police clearance tap; onActivityResult runs
     * the contract upload only when it is true and the police clearance upload otherwise.
     */
    var isContractClicked = false
    /**
     * Set on the police clearance tap and cleared after that upload succeeds; routing in
     * onActivityResult reads only isContractClicked.
     */
    var isPoliceClearanceClicked = false
    /**
     * Holds the response body of the most recent successful upload, which is then copied into the
     * matching dataset field.
     */
    var attachmentUrl = ""
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the container attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_schoolname).text  =DataManager.Factory.schoolInstance.name.toString()
        requireView().findViewById<TextView>(R.id.tv_schoolname_label).text  =getString(R.string.franchisee_profile)
        // The fetch only starts here; its result is bound later on the UI thread, after the fields
        // below are disabled.
        fetchProfileDetails()
        // These fields are display-only here; editing goes through EditMeFragment, opened from
        // tvEdit.
        requireView().findViewById<TextView>(R.id.tv_first_name).isEnabled=false
        requireView().findViewById<TextView>(R.id.tv_preferred_name).isEnabled=false
        requireView().findViewById<TextView>(R.id.tv_last_name).isEnabled=false
        requireView().findViewById<TextView>(R.id.tv_mobile_number).isEnabled=false
        requireView().findViewById<TextView>(R.id.tv_whatsapp_number).isEnabled=false
        requireView().findViewById<TextView>(R.id.tv_email_address).isEnabled=false
        requireView().findViewById<TextView>(R.id.tv_address).isEnabled=false
        // All six views share this fragment as listener and are told apart by id in onClick.
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_upload_signed_contract_view).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_upload_Police_Clearance).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_JobDescription).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when(v?.id){
            za.org.zalvatro.giraffe.R.id.btnBack->{
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.tvEdit->{
                // Navigation goes through HomeScreen's static instance; if that is null the tap
                // does nothing.
                var intent= EditMeFragment()
                HomeScreen.homeScreen?.loadPage(intent)
            }
            za.org.zalvatro.giraffe.R.id.tv_upload_Police_Clearance->{
                // A null or empty document reference means nothing is stored yet, so the tap
                // starts an upload instead of opening a viewer.
                if (dataset?.police_clearance_document.isNullOrEmpty()){
                    isPoliceClearanceClicked = true
                    isContractClicked = false
                    // permitCamera is set only after all three permissions are granted in
                    // requestPermissions, which doesn't open the picker, so after granting the
                    // user taps again.
                    if (with(UserPreference) { (UserPreference.instance(activity!!)).permitCamera }){
                        val photoPickerIntent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        )
                        // onActivityResult doesn't compare this request code; the clicked flags
                        // alone choose which upload runs.
                        startActivityForResult(photoPickerIntent, PickSource.GALLERY.apply())
                    } else {
                        requestPermissions()
                    }
                } else{
                    // Opens the stored reference in whichever app handles ACTION_VIEW for that
                    // URI.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dataset?.police_clearance_document)))
                }
            }
            za.org.zalvatro.giraffe.R.id.tv_upload_signed_contract_view->{
                // Unlike the police clearance branch, this one leaves isPoliceClearanceClicked as
                // it was.
                if (dataset?.signed_contract.isNullOrEmpty()){
                    isContractClicked = true
                    if (with(UserPreference) { (UserPreference.instance(activity!!)).permitCamera }){
                        val photoPickerIntent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        )
                        startActivityForResult(photoPickerIntent, PickSource.GALLERY.apply())
                    } else {
                        requestPermissions()
                    }
                } else{
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dataset?.signed_contract)))
                }
            }
            za.org.zalvatro.giraffe.R.id.btn_JobDescription->{
                // Opens the fixed job description document in an external viewer.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/docs/Principal-job-description.pdf")))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning here leaves the clicked flags set, so the next successful pick is still routed
        // by them.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        // Without a loaded franchisee there is no id to upload against, so the picked image is
        // dropped.
        if (dataset == null) {
            return
        }
        // Throws if the fragment is no longer attached to an activity.
        val contentResolver: ContentResolver = activity!!.contentResolver
        val pic: Bitmap
        // Get the photo result
        pic = MediaStore.Images.Media.getBitmap(contentResolver, data?.data)
        // Example: a contract tap then a pick gives the contract upload; a police clearance tap
        // sets the flag false, so its pick gives the police clearance upload.
        if (isContractClicked){
            uploadFranchiseeSignedContractDoc(pic)
        }else{
            uploadFranchiseePoliceClearanceDoc(pic)
        }
    }

    private fun fetchProfileDetails() {
        // Throws if the current school has no franchisee id.
        var userId = DataManager.Factory.schoolInstance.franchisee_id!!
        var loader = activity?.showloader()
        // The repository call runs off the main thread, so the callback defers any view work to
        // the UI thread below.
        thread {
            DataFacade(activity).schoolRepository.getFranchiseeById(userId,
                    { franchisee: Franchisee? ->
                        if (franchisee == null) {
                            activity?.showOfflineConfirmation()
                            return@getFranchiseeById
                        }

                        dataset = franchisee

                        activity?.runOnUiThread {
                            // The view can be gone if the fragment was torn down before the result
                            // arrived; binding is skipped then.
                            if (view == null) return@runOnUiThread
                            binddata()
                        }
                    })

            // Dismissed from this background thread once getFranchiseeById returns.
            loader?.dismiss()
        }
    }

    /**
     * Fills every profile view from dataset, showing "-" for a missing value; it needs the view to
     * exist, which fetchProfileDetails checks before calling it.
     */
    fun binddata(){
        // Copies of the shared lookup lists, used below to turn address ids into names.
        var provinceList  = DataManager.Factory.provinceList.toMutableList()
        var cityList      = DataManager.Factory.cityList.toMutableList()

        requireView().findViewById<TextView>(R.id.tv_owner_id).text = (dataset?.id ?: "-").toString()

        // The qualification is stored as an id and resolved against the cached type list; no match
        // shows "-".
        val qual_type = DataManager.Factory.qualificationTypeList.find { it.id == dataset?.qualification_type_id }
        requireView().findViewById<TextView>(R.id.tv_qualification).text = qual_type?.name ?: "-"

        requireView().findViewById<TextView>(R.id.tv_current_salary).text = (dataset?.current_salary ?: "-").toString()
        requireView().findViewById<TextView>(R.id.tv_government_id).text = dataset?.government_document_id ?: "-"
        requireView().findViewById<TextView>(R.id.tv_value_of_loan).text = (dataset?.value_of_loan ?: "-").toString()
        // This field falls back to "0" rather than "-".
        requireView().findViewById<TextView>(R.id.tv_monthly_repayment_amount).text = (dataset?.monthly_repayment_amount ?: "0").toString()
        requireView().findViewById<TextView>(R.id.tv_repayment_ampunt_tdate).text = dataset?.repayment_amount_to_date ?: "-"
        // Only a status of 0 shows "N"; any other value, null included, shows "Y".
        // eligible_to_assess_teachers below works the other way round: only 1 gives "Y".
        requireView().findViewById<TextView>(R.id.tv_police_clearance).text = if (dataset?.police_clearance_status == 0) "N" else "Y"
        // The label matches the branch onClick takes: "Upload" when no reference is stored, "View"
        // otherwise.
        requireView().findViewById<TextView>(R.id.tv_upload_Police_Clearance).text = if (dataset?.police_clearance_document.isNullOrEmpty()) {"Upload"} else {"View"}
        requireView().findViewById<TextView>(R.id.tv_signed_contract).text = if (dataset?.signed_contract_status == 0) "N" else "Y"
        requireView().findViewById<TextView>(R.id.tv_upload_signed_contract_view).text = if (dataset?.signed_contract.isNullOrEmpty()) {"Upload"} else {"View"}
        requireView().findViewById<TextView>(R.id.tv_value_of_franchisee_loan).text = (dataset?.value_of_loan ?: "-").toString()
        requireView().findViewById<TextView>(R.id.tv_eligible_to_assess).text = if (dataset?.eligible_to_assess_teachers == 1) "Y" else "N"
        // Only 1 counts as paid up; 0, null or any other value shows "In arrears".
        requireView().findViewById<TextView>(R.id.tv_loan_repayment_status).text = if (dataset?.fee_payment_or_loan_repayment_status == 1) "Paid up" else "In arrears"

        requireView().findViewById<TextView>(R.id.tv_first_name).text = dataset?.person?.first_name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_preferred_name).text = dataset?.person?.preferred_name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_last_name).text = dataset?.person?.last_name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_mobile_number).text = dataset?.person?.contact_no ?: "-"
        requireView().findViewById<TextView>(R.id.tv_whatsapp_number).text = dataset?.person?.alternative_number ?: "-"
        requireView().findViewById<TextView>(R.id.tv_email_address).text = dataset?.person?.email?.toString() ?: "-"

        // Missing address parts become empty strings, so the joined text can hold extra spaces,
        // e.g. address "12 Main Rd" with no city or region gives "12 Main Rd   " before
        // trimChars(',').
        val address = dataset?.person?.person_address?.address ?: ""
        val city_cut = dataset?.person?.person_address?.city_id
        val region_cut = dataset?.person?.person_address?.region_id
        // Throws if any cached city or province entry has a null id.
        val city = cityList.find{x -> x.id!! == city_cut}
        val region= provinceList.find{x -> x.id!! == region_cut}
        requireView().findViewById<TextView>(R.id.tv_address).text = "$address  ${city?.name ?: ""} ${region?.name ?: ""}".trimChars(',')
    }

    /**
     * Asks for camera and storage read/write through Dexter; only when all three are granted is
     * permitCamera stored, so a partial denial leaves it false and the next upload tap asks again.
     */
    private fun requestPermissions() {

        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        // check if all permissions are granted
                        if (report?.areAllPermissionsGranted() == true) {
                            with(UserPreference) { (UserPreference.instance(
                                    activity!!
                            )).permitCamera = true }
                            Toast.makeText(
                                    activity,
                                    "Permissions are granted successfully.",
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                            permissions: MutableList<PermissionRequest>?,
                            token: PermissionToken?
                    ) {
                        // Continues straight to the system prompt without showing any rationale.
                        token?.continuePermissionRequest()
                    }
                }).withErrorListener {
                    Toast.makeText(
                            activity,
                            "Something went wrong while fetching the permissions.",
                            Toast.LENGTH_LONG
                    ).show()
                }
                .onSameThread()
                .check()
    }

    /**
     * Writes the picked bitmap to private storage, uploads it as the police clearance document,
     * stores the returned reference on dataset and saves the profile.
     */
    private fun uploadFranchiseePoliceClearanceDoc(pic: Bitmap) {
        // A random UUID keeps each written file from overwriting an earlier one in the "pics"
        // directory.
        val fileName = "file_" + UUID.randomUUID() + ".png"
        val file = File(activity?.getDir("pics", Context.MODE_PRIVATE), fileName)
        val fOut = FileOutputStream(file)
        // PNG is lossless, so Android ignores the quality argument of 70 here.
        pic.compress(Bitmap.CompressFormat.PNG, 70, fOut)
        fOut.flush()
        fOut.close()

        val dialog: Dialog? = activity?.showloader()
        val service = SchoolService()


        service.uploadFranchiseePoliceClearanceDoc(
            docPath = file.absolutePath,
            docName = fileName,
            franchiseeId = dataset?.id.toString()
        )
                .responseString { request: Request, response: Response, result: Result<String, FuelError> ->
                    when (result) {
                        is Result.Success -> {
                            // The whole response body is taken as the new document reference.
                            val data = result.get()
                            attachmentUrl = data
                            dataset?.police_clearance_document = attachmentUrl
                            // On failure the flags stay as they are and dataset is unchanged.
                            isPoliceClearanceClicked = false
                            // Saves the whole franchisee so the new reference is stored on the
                            // server side too.
                            updateProfile()
                        }
                        is Result.Failure -> {


                            val ex = result.getException()

                            // Failures are printed and shown only as a generic toast; nothing is
                            // retried.
                            println(ex)
                            Toast.makeText(
                                    activity,
                                    "Something went wrong. Please contact support.",
                                    Toast.LENGTH_LONG
                            )
                                    .show()
                        }
                    }
                    // The loader closes after either outcome.
                    dialog?.dismiss()
                }
    }
    /**
     * Same steps as the police clearance upload, but the reference goes into signed_contract.
     */
    private fun uploadFranchiseeSignedContractDoc(pic: Bitmap) {
        val fileName = "file_" + UUID.randomUUID() + ".png"
        val file = File(activity?.getDir("pics", Context.MODE_PRIVATE), fileName)
        val fOut = FileOutputStream(file)
        pic.compress(Bitmap.CompressFormat.PNG, 70, fOut)
        fOut.flush()
        fOut.close()

        val dialog: Dialog? = activity?.showloader()
        val service = SchoolService()


        service.uploadFranchiseeSignedContractDoc(
            docPath = file.absolutePath,
            docName = fileName,
            franchiseeId = dataset?.id.toString()
        )
                .responseString { request: Request, response: Response, result: Result<String, FuelError> ->
                    when (result) {
                        is Result.Success -> {
                            val data = result.get()
                            attachmentUrl = data
                            dataset?.signed_contract = attachmentUrl
                            // Clearing the flag means a later pick with no new tap is routed to
                            // the police clearance upload.
                            isContractClicked = false
                            updateProfile()
                        }
                        is Result.Failure -> {

                            val ex = result.getException()

                            println(ex)
                            Toast.makeText(
                                    activity,
                                    "Something went wrong. Please contact support.",
                                    Toast.LENGTH_LONG
                            )
                                    .show()
                        }
                    }
                    dialog?.dismiss()
                }
    }

    /**
     * Saves the whole in-memory franchisee on a background thread and toasts on the UI thread when
     * the save callback runs; dataset must already be loaded, since it is dereferenced with !!.
     */
    private fun updateProfile(){
        var userId = DataManager.Factory.schoolInstance.franchisee_id!!

        var loader = activity?.showloader()
        thread {
            DataFacade(activity).schoolRepository.saveFranchisee(userId,
                    dataset!!,
                    {
                        activity?.runOnUiThread {
                            // The same message is shown for both document types.
                            Toast.makeText(activity, "Screenshot successfully uploaded.", Toast.LENGTH_SHORT).show()
                        }
                    },
            )
            // Dismissed from this background thread once saveFranchisee returns.
            loader?.dismiss()
        }
    }

}
