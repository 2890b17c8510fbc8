/*
 * Shows one staff member's profile and next-of-kin details and lets the user view or upload the
 * staff photo, Form 11, qualification and signed contract, or open the current month's staff
 * attendance. The staff record is shared through DataManager.staffInstance: fetchStaff fills it
 * from the repository when it has no id, and databind copies it into the views and sets each
 * document button's label. Tapping a document button opens the stored URL, or else sets one of
 * three flags and starts a picker. onActivityResult reads those flags to choose the upload, and
 * each successful upload writes the returned URL back into staffInstance and runs databind again.
 */
package za.org.zalvatro.fragments.MyStaff.ViewStaff

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.kittinunf.result.Result
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.UUID

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.PickSource
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.FilePath
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.service.StaffService
import za.org.zalvatro.giraffe.R as GiraffeR

/**
 * Fragment that acts as its own click listener, so every button and tappable view registered in
 * onViewCreated is dispatched through the single when block in onClick.
 */
class ViewStaffStep2Fragment : Fragment(), View.OnClickListener {

    /**
     * Holds the inflated layout returned from onCreateView; the rest of the code reaches views
     * through requireView() instead.
     */
    var root: View? = null
    val id_2: UUID? = null
    /**
     * The three flags record which document the next picker result belongs to. When none is set,
     * onActivityResult treats the result as a new profile photo.
     */
    private var isbtnForm11Clicked = false
    private var isbtnQualificationClicked = false
    private var isbtnViewContractClicked = false
    /**
     * Trimmed URL returned by the last successful contract upload, also copied into
     * DataManager.staffInstance.signed_contract.
     */
    var attachmentUrl: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.my_staff_view_screen_02_03, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The staff_id argument is required; a fragment created without it throws here before any
        // view is wired.
        val staff_id = arguments?.getString("staff_id")!!
        // Started before the listeners are attached. When staffInstance already has an id this
        // binds at once from the cached record.
        fetchStaff(staff_id)
        requireView().findViewById<Button>(R.id.btnform11).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnQualification).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnExit).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnClose).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_show_more).setOnClickListener(this)
        requireView().findViewById<CircleImageView>(R.id.profile_image).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnStaffAttendance).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewContract).setOnClickListener(this)

    }
    /**
     * Each document button works in two modes that match the label set by databind: with a stored
     * URL it opens the file, and without one it starts an upload for that document.
     */
    override fun onClick(p0: View?) {
        when(p0?.id){
            GiraffeR.id.btnClose -> {
                activity?.onBackPressed()
            }
            GiraffeR.id.tvEdit -> {
                HomeScreen.homeScreen?.loadPage(EditStaffFragment(),"Staff")
            }
            GiraffeR.id.btnExit -> {
                HomeScreen.homeScreen?.loadPage(ViewStaffStep3Fragment(),"Staff")
            }
            // Reveals the extra details section once and hides the link itself, so the section
            // stays open until the view is recreated.
            GiraffeR.id.tv_show_more -> {
                val lay = requireView().findViewById<LinearLayout>(R.id.layout_more)
                lay.visibility= View.VISIBLE
                val more = requireView().findViewById<TextView>(R.id.tv_show_more)
                more.visibility = View.GONE
            }
            // All three document flags are cleared, so whatever the picker returns is handled as a
            // profile photo.
            GiraffeR.id.profile_image -> {
                isbtnForm11Clicked = false
                isbtnQualificationClicked = false
                isbtnViewContractClicked = false
                // If the camera preference is not yet set, only the permission request runs. The
                // user has to tap again after granting to reach the picker.
                if (UserPreference.cameraPermitted(activity!!)) {
                    showPictureDialog()
                } else {
                    requestPermissions()
                }
            }
            GiraffeR.id.btnform11 -> {
                // A non-empty Form 11 URL means it has already been uploaded, so it is opened in
                // any app that can view the URI. An empty or null URL starts an upload.
                val url = DataManager.staffInstance.form_11
                if (!url.isNullOrEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the
                    // user leaves it.
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    startActivity(Intent.createChooser(intent, "Open File"))
                } else{
                    // The flag is set before the permission check so the choice lasts until
                    // onActivityResult. It is cleared after that upload succeeds or when the profile picture or another document is tapped.
                    isbtnViewContractClicked = false
                    isbtnForm11Clicked = true
                    if (UserPreference.cameraPermitted(activity!!)) {
                        showPictureDialog()
                    } else {
                        requestPermissions()
                    }
                }
            }

            GiraffeR.id.btnViewContract -> {
                // The contract follows the same view-or-upload split as Form 11, but its upload
                // goes through a PDF file picker rather than the photo dialog.
                val url = DataManager.staffInstance.signed_contract
                if (!url.isNullOrEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    startActivity(Intent.createChooser(intent, "Open File"))
                } else{
                    // Only the contract flag is set here and the others are left as they are.
                    // Because onActivityResult tests the contract flag before Form 11 and
                    // qualification, the contract upload wins if another flag is still set.
                    isbtnViewContractClicked = true
                    // Reads the permitCamera preference directly, the same value that
                    // requestPermissions sets to true once every permission is granted.
                    if (with(UserPreference) { (UserPreference.instance(activity!!)).permitCamera }) {
                        showFileDialog()
                    } else {
                        requestPermissions()
                    }
                }
            }

            GiraffeR.id.btnQualification -> {
                // The qualification document follows the same view-or-upload split, and it is
                // uploaded as a photo through the picture dialog.
                val url = DataManager.staffInstance.qualification_document
                if (!url.isNullOrEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    startActivity(Intent.createChooser(intent, "Open File"))
                } else{
                    // The other two flags are cleared, so the picker result can only be routed to
                    // the qualification upload.
                    isbtnViewContractClicked = false
                    isbtnForm11Clicked = false
                    isbtnQualificationClicked = true
                    if (UserPreference.cameraPermitted(activity!!)) {
                        showPictureDialog()
                    } else {
                        requestPermissions()
                    }
                }
            }
            GiraffeR.id.btnStaffAttendance -> {

                // Builds the first and last day of the current month as the attendance range.
                val today = Utils.today().toDate()

                // Calendar.MONTH is zero-based, hence the +1 below. For example, with MONTH 1 the
                // start string ends in "-2-1". Day and month are not zero-padded before
                // Utils.formatAppDate converts them.
                today.set(Calendar.DAY_OF_MONTH, 1)
                val fromDate = "${today.get(Calendar.YEAR)}-${today.get(Calendar.MONTH) + 1}-${today.get(
                    Calendar.DAY_OF_MONTH)}"
                // Moving to the first of the next month and stepping back one day gives the
                // month's last day whatever its length. With MONTH 1 the end string ends in
                // "-2-28" or "-2-29".
                today.add(Calendar.MONTH, 1)
                today.add(Calendar.DAY_OF_MONTH, -1)
                val toDate = "${today.get(Calendar.YEAR)}-${today.get(Calendar.MONTH) + 1}-${today.get(
                    Calendar.DAY_OF_MONTH)}"

                // Both ends go through Utils.formatAppDate before the request, and fetchAttendance
                // later parses fromDate again with toDate() for its start-date comparison.
                fetchAttendance(Utils.formatAppDate(fromDate), Utils.formatAppDate(toDate))
            }
        }
    }

     /**
      * Writes every field of DataManager.staffInstance into the layout. It runs after each load
      * and after each document upload, so the button labels always follow the stored URLs.
      */
     internal fun databind() {

        requireView().findViewById<TextView>(R.id.tv_staff_name).text = DataManager.staffInstance.first_name + " " + DataManager.staffInstance.last_name
        requireView().findViewById<TextView>(R.id.tv_Position).text = DataManager.staffInstance.role_type?.name
        requireView().findViewById<TextView>(R.id.tv_Employment_Type).text = DataManager.staffInstance.employment_type?.name
        requireView().findViewById<TextView>(R.id.tv_Qualification_Type).text = DataManager.staffInstance.qualification_type?.name
        requireView().findViewById<TextView>(R.id.tv_dateofhiring).text = DataManager.staffInstance.started_on
        requireView().findViewById<TextView>(R.id.tv_contracted_salary).text = "R"+DataManager.staffInstance.contracted_salary
        requireView().findViewById<TextView>(R.id.tv_contact_no).text = DataManager.staffInstance.contact_no
        // Email and next-of-kin phone and email show "-" when empty or null. Training and
        // mentoring fall back to "-" only on null.
        requireView().findViewById<TextView>(R.id.tv_email_address).text = if (DataManager.staffInstance.email_address.toSafeString().isEmpty()) {
            "-"
        } else {
            DataManager.staffInstance.email_address.toSafeString()
        }
        requireView().findViewById<TextView>(R.id.tv_training).text = DataManager.staffInstance.training_status ?: "-"
        requireView().findViewById<TextView>(R.id.tv_mentoring).text = DataManager.staffInstance.mentoring_status ?: "-"
        // The photo is loaded with Picasso only when a URL is present, so the layout's default
        // image stays for staff without one.
        if (!DataManager.staffInstance.photo_url.isNullOrEmpty()) {
            Picasso.with(activity).load(DataManager.staffInstance.photo_url).into(requireView().findViewById<CircleImageView>(R.id.profile_image))
        }
        requireView().findViewById<TextView>(R.id.tvRelationshipType).text = DataManager.staffInstance.kin_relationship_type?.name
        requireView().findViewById<TextView>(R.id.tvName).text = DataManager.staffInstance.kin_name
        requireView().findViewById<TextView>(R.id.tvAddress).text = DataManager.staffInstance.kin_address.toSafeString()
        requireView().findViewById<TextView>(R.id.tvCity).text = DataManager.staffInstance.kin_city?.name.toSafeString()
        requireView().findViewById<TextView>(R.id.tvProvince).text = DataManager.staffInstance.kin_province?.name.toSafeString()
        requireView().findViewById<TextView>(R.id.tvPhone).text = if (DataManager.staffInstance.kin_contact_no.toSafeString().isEmpty()) {
            "-"
        } else {
            DataManager.staffInstance.kin_contact_no.toSafeString()
        }
        requireView().findViewById<TextView>(R.id.tvEmail).text = if (DataManager.staffInstance.kin_email_address.toSafeString().isEmpty()) {
            "-"
        } else {
            DataManager.staffInstance.kin_email_address.toSafeString()
        }

         // The Exit button is hidden when is_active equals the integer form of false, so an
         // inactive staff member cannot be sent to the next step.
         if(DataManager.staffInstance.is_active == false.toInt()){
             requireView().findViewById<Button>(R.id.btnExit).visibility = View.GONE
         }


        // Each document button shows an upload label when its URL is null or empty and a view
        // label otherwise, matching the branches taken in onClick.
        val form_11_url = DataManager.staffInstance.form_11
        if (form_11_url.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btnform11).text = this.getString(R.string.upload_form11)
        } else {
            requireView().findViewById<Button>(R.id.btnform11).text = this.getString(R.string.view_form11)
        }

         val qualification_document_url = DataManager.staffInstance.qualification_document
         if (qualification_document_url.isNullOrEmpty()) {
             requireView().findViewById<Button>(R.id.btnQualification).text = this.getString(R.string.upload_qualification)
         } else {
             requireView().findViewById<Button>(R.id.btnQualification).text = this.getString(R.string.view_qualification)
         }

         val view_contract = DataManager.staffInstance.signed_contract
         if (view_contract.isNullOrEmpty()) {
             requireView().findViewById<Button>(R.id.btnViewContract).text = this.getString(R.string.upload_Contract)
         } else {
             requireView().findViewById<Button>(R.id.btnViewContract).text = this.getString(R.string.view_contract)
         }
    }

    /**
     * A cached record (non-null id) is bound straight away. In that case the two attendance
     * percentages are not fetched and the labels keep training_status and mentoring_status.
     */
    private fun fetchStaff(staffId:String){
        // Requires DataManager.schoolInstance to have an id; the !! below throws otherwise.
        if(DataManager.staffInstance.id == null) {
            val schoolId = DataManager.schoolInstance.id!!
            val dialog = activity?.let { showloader(it) }
            // The repository call runs on a plain background thread, so every view update must go
            // back through runOnUiThread.
            thread {
                DataFacade(activity).staffRepository.getStaff(schoolId, staffId) {

                    if (it == null) {
                        activity?.let { act -> showOfflineConfirmation(act) }
                    } else {

                        // A null result shows the offline prompt and leaves staffInstance
                        // unchanged. A result replaces the shared instance, then its dates are
                        // reformatted with Utils.formatAppDate for display.
                        DataManager.staffInstance = it
                        DataManager.staffInstance.date_of_birth = Utils.formatAppDate(DataManager.staffInstance.date_of_birth)
                        DataManager.staffInstance.started_on = Utils.formatAppDate(DataManager.staffInstance.started_on)
                        DataManager.staffInstance.salary_effective_date = Utils.formatAppDate(DataManager.staffInstance.salary_effective_date)
                        // Attaches a copy of the current school so later edits to the staff record
                        // do not change DataManager.schoolInstance.
                        DataManager.staffInstance.school = DataManager.schoolInstance.copy()

                        // Binding comes first so the percentage callbacks can then overwrite the
                        // training and mentoring labels.
                        activity?.runOnUiThread {
                            databind()
                            fetchAttendancePercentage(staffId)
                            fetchModulesAttendancePercentage(staffId)
                        }
                    }
                }
                // Dismissed from the worker thread once getStaff returns, on both the success and
                // the offline path.
                dialog?.dismiss()
            }
        } else{
            databind()
        }
    }

    /**
     * Saves the bitmap as a PNG in the app-private "pics" directory, then uploads that file as the
     * staff photo. It needs staffInstance to have an id.
     */
    private fun setStaffPic(pic: Bitmap) {
        //Save image
        val profilePic = "profile_pic_" + UUID.randomUUID() + ".png"
        // The random UUID in the file name keeps repeated uploads from overwriting each other's
        // local file.
        val directory = activity?.getDir("pics", Context.MODE_PRIVATE)
        val mypath = File(directory, profilePic)
        var fos: OutputStream? = FileOutputStream(mypath)
        // The stream is flushed and closed before the upload so the service reads a complete file.
        pic.compress(Bitmap.CompressFormat.PNG, 70, fos)
        fos?.flush()
        fos?.close()

        val dialog = activity?.let { showloader(it) }

        val api = StaffService()
        // The response body of a successful upload is taken as the new photo URL.
        api.uploadStaffPic(mypath.absolutePath, profilePic, DataManager.staffInstance.id!!).responseString {_, _, res ->
            when(res)
            {
                is Result.Success -> {
                    // The new URL is stored and the local bitmap is shown directly, without
                    // reloading it through Picasso.
                    DataManager.staffInstance.photo_url = res.get()
                    requireView().findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(pic)
                    Toast.makeText(activity,"Picture successfully uploaded.",Toast.LENGTH_SHORT).show()
                }
                is Result.Failure -> {
                    // The error response body is read as JSON, and each message that
                    // Utils.handleAPIError returns gets its own long toast.
                    val errX = res.getException()
                    println(errX)
                    val json = errX.response.body().asString("application/json")
                    val msg = Utils.handleAPIError(json)
                    msg.forEach {
                        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                    }
                }

            }
            // The loader is dismissed on both success and failure.
            dialog?.dismiss()
        }
    }

    /**
     * Gallery or camera choice shared by the photo, Form 11 and qualification flows. Which upload
     * runs is decided later by the flags, not by this dialog.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(activity)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf( "Select photo from gallery", "Capture photo from camera" )
        pictureDialog.setItems(pictureDialogItems
        ) { _, which ->
            when (which) {
                // Item 0 is the gallery entry in pictureDialogItems. Its request code comes from
                // PickSource.GALLERY.apply(), the same value onActivityResult compares against.
                0 -> {
                    val galleryIntent = Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(galleryIntent, PickSource.GALLERY.apply())
                }
                // Item 1 is the camera. With no output URI, ACTION_IMAGE_CAPTURE returns a small
                // bitmap in the "data" extra, which onActivityResult reads.
                1 -> {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(intent, PickSource.CAMERA.apply())
                }
            }
        }
        pictureDialog.show()
    }

    /**
     * Picker for the contract upload. The setType call below replaces the URI's image type, so
     * only PDFs are offered.
     */
    private fun showFileDialog() {
        val intent = Intent(Intent.ACTION_GET_CONTENT,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "application/pdf"
        // Reuses the gallery request code. onActivityResult sends this result to the contract
        // upload because of isbtnViewContractClicked, not because of the code.
        this.startActivityForResult(intent, PickSource.GALLERY.apply())
    }

    /**
     * Asks for camera and storage access together through Dexter. Success only records the
     * preference, and it does not open any picker.
     */
    private fun requestPermissions(){
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // permitCamera is set only when every requested permission is granted. A
                    // partial grant leaves it unchanged, and the next tap asks again.
                    if (report != null && report.areAllPermissionsGranted()) {
                         with(UserPreference) { (UserPreference.instance(activity!!)).permitCamera = true }
                        Toast.makeText(activity, "Permissions are granted successfully.", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                    // Continues the system request without showing any explanation to the user.
                    token?.continuePermissionRequest()
                }
            })
            .withErrorListener {
                Toast.makeText(activity, "Something went wrong while fetching the permissions.", Toast.LENGTH_LONG).show()
            }
            .onSameThread()
            .check()
    }

    /**
     * Sends a picker result to exactly one upload, based on which document flag is set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns early and leaves the flags set, so the next result still goes
        // to the same document.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }

        val bitmap: Bitmap

        // The order of the branches decides what runs: no flag means profile photo, then contract,
        // then Form 11, then qualification.
        if (!isbtnForm11Clicked && !isbtnQualificationClicked && !isbtnViewContractClicked) {
            if (requestCode == PickSource.GALLERY.apply()) {

                bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, data?.data)
                //Save image
                setStaffPic(bitmap)
            } else if (requestCode == PickSource.CAMERA.apply()) {

                // A camera result carries the thumbnail bitmap in the "data" extra, while a
                // gallery result is decoded from the returned content URI.
                bitmap = data?.extras?.get("data") as Bitmap
                //Save image
                setStaffPic(bitmap)
            }
        } else if(isbtnViewContractClicked) {
            // The contract upload gets the raw URI with no request-code check, so the PDF picker's
            // result lands here.
            uploadStaffContractDoc(data?.data)
        } else if(isbtnForm11Clicked) {
            // Form 11 accepts either source and uploads the decoded bitmap as a PNG.
            if (requestCode == PickSource.GALLERY.apply()) {

                bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, data?.data)
                //Save image
                this.uploadStafForm11Doc1(bitmap)
            } else if (requestCode == PickSource.CAMERA.apply()) {

                bitmap = data?.extras?.get("data") as Bitmap
                //Save image
                this.uploadStafForm11Doc1(bitmap)
            }
        }else if(isbtnQualificationClicked){
            // The qualification upload mirrors Form 11, using its own upload call and flag.
            if (requestCode == PickSource.GALLERY.apply()) {

                bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, data?.data)
                //Save image
                this.uploadStafQualificationDoc1(bitmap)
            } else if (requestCode == PickSource.CAMERA.apply()) {

                bitmap = data?.extras?.get("data") as Bitmap
                //Save image
                this.uploadStafQualificationDoc1(bitmap)
            }
        }
    }

    /**
     * Uploads the picked PDF under a random name. On success it stores the trimmed URL and clears
     * the contract flag.
     */
    private fun uploadStaffContractDoc(fileUri: Uri?){
        val contractDocName = "staff_signed_contracts_" + UUID.randomUUID() + ".pdf"

        // FilePath.getPath turns the content URI into a file path. A null result leaves filePath
        // empty, and that empty path is still passed to the upload.
        val file = FilePath.getPath(activity!!, fileUri!!)
        var filePath = ""
        if(file != null){
            filePath = file
        }
        // The try covers the loader and the start of the request. Errors reported through the
        // response are handled in the Failure branch below.
        try {

            val dialog = activity?.let { showloader(it) }

            val api = StaffService()
            api.uploadStaffContractDoc(filePath, contractDocName, DataManager.staffInstance.id!!)
                .responseString {_, _, res ->
               when(res)
                {
                    is Result.Success -> {

                        // The returned URL is trimmed before it is stored, so stray whitespace
                        // around the body does not end up in the link.
                        this.attachmentUrl = res.get()

                        this.attachmentUrl = this.attachmentUrl.trim()

                        DataManager.staffInstance.signed_contract = this.attachmentUrl
                        // Clearing the flag means the next photo result is not routed to the
                        // contract again.
                        isbtnViewContractClicked = false
                        // Rebinding switches the contract button to its view label now that
                        // signed_contract is set.
                        databind()
                        Toast.makeText(activity,"File has been successfully uploaded.",Toast.LENGTH_SHORT).show()
                    }
                    is Result.Failure -> {
                        val errX = res.getException()
                        println(errX)
                        val json = errX.response.body().asString("application/json")
                        val msg = Utils.handleAPIError(json)
                        msg.forEach {
                            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                dialog?.dismiss()
            }
        } catch(e:Exception){
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Saves the bitmap as a PNG in the "pics" directory and uploads it as Form 11, following the
     * same pattern as setStaffPic.
     */
    private fun uploadStafForm11Doc1(pic: Bitmap) {
        //Save image
        val form11DocName = "form11_" + UUID.randomUUID() + ".png"
        val directory = activity?.getDir("pics", Context.MODE_PRIVATE)
        val mypath = File(directory, form11DocName)
        var fos: OutputStream? = FileOutputStream(mypath)
        pic.compress(Bitmap.CompressFormat.PNG, 70, fos)
        fos?.flush()
        fos?.close()

        val dialog = activity?.let { showloader(it) }

        val api = StaffService()
        api.uploadStafForm11Doc(mypath.absolutePath, form11DocName, DataManager.staffInstance.id!!)
            .responseString {_, _, res ->
            when(res)
            {
                is Result.Success -> {

                    // The trimmed URL lets databind switch the button to its view label. Clearing
                    // the flag sends later photo results back to the profile picture.
                    DataManager.staffInstance.form_11 = res.get().trim()
                    isbtnForm11Clicked = false
                    databind()
                    Toast.makeText(activity,"Picture successfully uploaded.",Toast.LENGTH_SHORT).show()
                }
                is Result.Failure -> {
                    val errX = res.getException()
                    println(errX)
                    val json = errX.response.body().asString("application/json")
                    val msg = Utils.handleAPIError(json)
                    msg.forEach {
                        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                    }
                }
            }
            dialog?.dismiss()
        }
    }

    /**
     * Saves the bitmap and uploads it as the qualification document, storing the trimmed URL and
     * clearing its flag on success.
     */
    private fun uploadStafQualificationDoc1(pic: Bitmap) {
        //Save image
        val qualificationDocName = "qualification_" + UUID.randomUUID() + ".png"
        val directory = activity?.getDir("pics", Context.MODE_PRIVATE)
        val mypath = File(directory, qualificationDocName)
        var fos: OutputStream? = FileOutputStream(mypath)
        pic.compress(Bitmap.CompressFormat.PNG, 70, fos)
        fos?.flush()
        fos?.close()

        val dialog = activity?.let { showloader(it) }

        val api = StaffService()
        api.uploadStafQualificationDoc(mypath.absolutePath, qualificationDocName, DataManager.staffInstance.id!!)
            .responseString {_, _, res ->
                when(res)
                {
                    is Result.Success -> {

                        // With qualification_document set, the next tap on the button opens the
                        // file instead of starting another upload.
                        DataManager.staffInstance.qualification_document = res.get().trim()
                        isbtnQualificationClicked = false
                        databind()
                        Toast.makeText(activity,"Picture successfully uploaded.",Toast.LENGTH_SHORT).show()
                    }
                    is Result.Failure -> {
                        val errX = res.getException()
                        println(errX)
                        val json = errX.response.body().asString("application/json")
                        val msg = Utils.handleAPIError(json)
                        msg.forEach {
                            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                dialog?.dismiss()
            }
    }

    /**
     * Loads school-wide staff attendance for the range and builds the list shown by the attendance
     * screen before opening it.
     */
    private fun fetchAttendance(fromDate: String, toDate: String) {

        DataFacade(activity).staffRepository.getStaffAttendance(DataManager.schoolInstance.id!!, fromDate, toDate) {

            // Records that already have an attended value are always kept.
            DataManager.staffAttendanceList = it.filter { it.attended != null }.toMutableList()

            // Unmarked records are kept only for active staff whose started_on (yyyy-MM-dd) is on
            // or before the range start. Staff who start after the first of the month, or who are
            // inactive, are left out when they have no mark.
            DataManager.staffAttendanceList.addAll(
                it.filter {
                    it.attended == null && it.is_active == true.toInt() && it.started_on.toDate("yyyy-MM-dd").timeInMillis <= fromDate.toDate().timeInMillis
                }
            )

            // Unmarked records that were kept get the integer form of false, so the attendance
            // screen never sees a null attended value.
            DataManager.staffAttendanceList.filter{ it.attended == null }.forEach {
                it.attended = false.toInt()
            }

            // Sorting is by lower-cased first name, and a null first name throws.
            DataManager.staffAttendanceList = DataManager.staffAttendanceList.sortedBy { it.staff_first_name!!.toLowerCase() } .toMutableList()
            // The list is passed through DataManager, so the attendance fragment reads it from
            // there rather than taking an argument.
            HomeScreen.homeScreen?.loadPage(ViewStaffAttendanceFragmnet())
        }
    }

    /**
     * Shows the staff member's attendance percentage in the training label, replacing the status
     * that databind set.
     */
    internal fun fetchAttendancePercentage(staffId: String) {
        DataFacade(activity).staffRepository.fetchStaffAttendancePercentage(DataManager.schoolInstance.id!!, staffId) {
            // An empty result keeps the status or "-" from databind. Otherwise a value such as 85
            // is shown as "85%".
            if(it.isNotEmpty()){
                val tvLabel = requireView().findViewById<TextView>(R.id.tv_training)
                tvLabel.text = "$it%"
            }
        }
    }

    /**
     * Shows the module attendance percentage in the mentoring label in the same way, keeping the
     * databind value when the result is empty.
     */
    internal fun fetchModulesAttendancePercentage(staffId: String) {
        DataFacade(activity).staffRepository.fetchStaffModulesAttendancePercentage(DataManager.schoolInstance.id!!, staffId) {
            if(it.isNotEmpty()){
                val tvLabel = requireView().findViewById<TextView>(R.id.tv_mentoring)
                tvLabel.text = "$it%"
            }
       }
    }

}
