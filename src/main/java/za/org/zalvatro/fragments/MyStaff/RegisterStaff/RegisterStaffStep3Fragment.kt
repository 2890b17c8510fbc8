/*
 * Runs the last step of staff registration. It shows the shared DataManager.Factory.staffInstance
 * as a summary each time the fragment resumes, and lets the user attach a photo from the gallery
 * or camera. On confirm it enrols the staff on a background thread, then uploads the photo against
 * the new staff id, resets the shared Staff instance and shows a success dialog. setStaffPic
 * writes picFile and picFilename, and enrolStaff reads them, so a photo must be picked before
 * confirming to be uploaded.
 */
package za.org.zalvatro.fragments.MyStaff.RegisterStaff

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.kittinunf.result.Result
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.PickSource
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.service.StaffService

class RegisterStaffStep3Fragment : Fragment(), View.OnClickListener {
    /**
     * Null until a photo is saved by setStaffPic; enrolStaff uploads only when this path and
     * picFilename are both non-empty, and each new photo replaces both.
     */
    private var picFile: File? = null
    private var picFilename: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_staff_view_screen_09, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.btnUploadPhoto).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnConfirm).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnConfirm -> {
                if (formValid()) {
                    // formValid has already required the box to be ticked, so this stores the
                    // checked state converted by toInt just before enrolment.
                    DataManager.Factory.staffInstance.is_confirmed = requireView().findViewById<CheckBox>(R.id.chkConfirm).isChecked.toInt()
                    enrolStaff()
                }

            }
            za.org.zalvatro.giraffe.R.id.btnUploadPhoto -> {
                // The camera grant is cached in UserPreference; on the first tap without it, only
                // the permission request runs, so the user taps again to open the picker.
                if(UserPreference.cameraPermitted(activity!!)){
                    showPictureDialog()
                }
                else{
                    requestPermissions()
                }

            }
        }
    }

    private fun formValid(): Boolean {
        if (!requireView().findViewById<CheckBox>(R.id.chkConfirm).isChecked){
            Toast.makeText(activity, "Please select the checkbox", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        // Rebinding on every resume picks up changes made to staffInstance by earlier steps when
        // the user navigates back here.
        databind()
    }

    /**
     * Null lookups such as role_type leave the field blank, while email, kin phone and kin email
     * show "-" when empty; the salary gets an "R" prefix, so 15000 is shown as "R15000".
     */
    private fun databind() {
        requireView().findViewById<TextView>(R.id.tv_staff_name).text =
            DataManager.Factory.staffInstance.first_name + " " + DataManager.Factory.staffInstance.last_name

        requireView().findViewById<TextView>(R.id.tv_Position).text =
            DataManager.Factory.staffInstance.role_type?.name

        requireView().findViewById<TextView>(R.id.tv_Employment_Type).text =
            DataManager.Factory.staffInstance.employment_type?.name

        requireView().findViewById<TextView>(R.id.tv_Qualification_Type).text =
            DataManager.Factory.staffInstance.qualification_type?.name

        requireView().findViewById<TextView>(R.id.tv_start_date).text =
            DataManager.Factory.staffInstance.started_on

        requireView().findViewById<TextView>(R.id.tv_Salary).text =
            "R" + DataManager.Factory.staffInstance.contracted_salary

        requireView().findViewById<TextView>(R.id.tv_contact_no).text =
            DataManager.Factory.staffInstance.contact_no

        requireView().findViewById<TextView>(R.id.tv_email_address).text =
            DataManager.Factory.staffInstance.email_address.ifEmpty { "-" }

        requireView().findViewById<TextView>(R.id.tvRelationshipType).text =
            DataManager.Factory.staffInstance.kin_relationship_type?.name

        requireView().findViewById<TextView>(R.id.tvName).text =
            DataManager.Factory.staffInstance.kin_name

        requireView().findViewById<TextView>(R.id.tvAddress).text =
            DataManager.Factory.staffInstance.kin_address.toSafeString()

        requireView().findViewById<TextView>(R.id.tvCity).text =
            DataManager.Factory.staffInstance.kin_city?.name.toSafeString()

        requireView().findViewById<TextView>(R.id.tvProvince).text =
            DataManager.Factory.staffInstance.kin_province?.name.toSafeString()

        requireView().findViewById<TextView>(R.id.tvPhone).text =
            DataManager.Factory.staffInstance.kin_contact_no.ifEmpty { "-" }

        requireView().findViewById<TextView>(R.id.tvEmail).text =
            DataManager.Factory.staffInstance.kin_email_address.ifEmpty { "-" }


    }

    private fun enrolStaff() {
        // The background thread works on a copy because the shared staffInstance is reset once
        // enrolment finishes.
        val instance = DataManager.Factory.staffInstance.copy()
        // Throws on the UI thread, before any loader or thread starts, if the current school has
        // no id.
        val schoolID = DataManager.Factory.schoolInstance.id!!

        val dialog = activity?.showloader()

        thread {
            // The callback receives the enrolled staff, and its server-assigned id is what the
            // photo upload is keyed to.
            DataFacade(activity).staffRepository.enrolStaff(instance,
                schoolID) {

                if (!picFile?.absolutePath.isNullOrEmpty() && !picFilename.isNullOrEmpty()) {
                    // responseString blocks this worker thread until the upload finishes and
                    // returns a request, response and result triple, of which only the result is
                    // used.
                    val (_, _, result) = StaffService().uploadStaffPic(
                        picFile?.absolutePath!!,
                        picFilename,
                        it.id!!
                    ).responseString()

                    when (result) {
                        is Result.Failure -> {
                            val ex = result.getException()
                            println(ex)
                            // The failure body is parsed as JSON into a list of messages, and each
                            // one is shown as its own long toast on the UI thread; a successful
                            // upload needs no handling.
                            val apiErrors = Utils.handleAPIError(ex.response.body()
                                .asString("application/json"))

                            activity?.runOnUiThread {
                                apiErrors.forEach { errMsg ->
                                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG)
                                        .show()
                                }
                            }

                        }
                        else -> {}
                    }
                }

                // Runs whether or not the upload failed, so the success dialog appears and the
                // form data is cleared even when only the photo was rejected.
                DataManager.Factory.resetInstance(Staff::class.java)

                activity?.runOnUiThread {
                    showSuccessDialog()
                }

            }
            // Dismissed once the enrolStaff call returns on this worker thread.
            dialog?.dismiss()
        }
    }

    /**
     * Builds a full-width, non-cancelable dialog, so its close button is the only way out; closing
     * also leaves the registration screens.
     */
    fun showSuccessDialog(){
        val dialogView: View? = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                .let { it as LayoutInflater }.inflate(R.layout.my_staff_view_screen_10, null)

        val dialogBuilder = Dialog(activity!!)

        val btnClose = dialogView?.findViewById(za.org.zalvatro.giraffe.R.id.btnClose) as Button
        dialogView.findViewById<TextView>(R.id.tv_welldone_message).text = getString(R.string.new_staff_registered)

        btnClose.setOnClickListener {
            dialogBuilder.dismiss()
            // Flag 1 makes the pop inclusive, removing the "Staff" back-stack entry and everything
            // above it.
            activity?.supportFragmentManager?.popBackStack("Staff", 1)
        }

        // The width and height set here are later overridden by setLayout, which keeps full width
        // but wraps the height to the content.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogBuilder.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        // A window feature must be requested before setContentView, or the platform rejects the
        // request.
        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBuilder.setContentView(dialogView)
        dialogBuilder.setCancelable(false)

        dialogBuilder.window?.attributes = lp

        dialogBuilder.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        dialogBuilder.show()

    }

    private fun setStaffPic(pic: Bitmap) {
        // save to local
        picFilename = "profile_pic_" + UUID.randomUUID().toString() + ".png"
        // app-private "pics" directory
        picFile = File(activity?.getDir("pics", Context.MODE_PRIVATE), picFilename)

        val fos: OutputStream = FileOutputStream(picFile)
        // PNG is lossless, so the quality value 70 has no effect on the saved file.
        pic.compress(Bitmap.CompressFormat.PNG, 70, fos)
        fos.flush()
        fos.close()

        requireView().findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(pic)
    }

    /**
     * The item order fixes the indices below: 0 opens the gallery and 1 the camera, each tagged
     * with a PickSource request code that onActivityResult compares against.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(activity)

        pictureDialog.setTitle("Select Action")
        val pictureDialogItems =
            arrayOf<CharSequence>("Select photo from gallery",
                "Capture photo from camera")

        pictureDialog.setItems(pictureDialogItems)
        { _, which ->
            when (which) {
                0 -> {
                    val galleryIntent = Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(galleryIntent, PickSource.GALLERY.apply())
                }

                1 -> {
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(cameraIntent, PickSource.CAMERA.apply())
                }
            }
        }
        pictureDialog.show()
    }

    private fun requestPermissions() {
        // Asks for camera and both storage permissions together; only a full grant sets
        // permitCamera, so a partial grant leaves the flag false and the next tap asks again.
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null && report.areAllPermissionsGranted()) {
                        with(UserPreference) { (UserPreference.instance(activity!!)).permitCamera = true }
                        Toast.makeText(
                            activity,
                            "Permissions are granted successfully.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continues straight to the system prompt without showing the user any
                    // explanation.
                    token?.continuePermissionRequest()
                }
            }).withErrorListener {
                // Only reports that the request failed; the cached permission flag is not changed.
                Toast.makeText(
                    activity,
                    "Something went wrong while fetching the permissions.",
                    Toast.LENGTH_LONG
                ).show()
            }.onSameThread().check()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or capture leaves any earlier photo in place.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }

        if (requestCode == PickSource.GALLERY.apply()) {
            val contentURI = activity?.contentResolver!!
            // Gallery picks are decoded at full size from the returned content URI.
            val bitmap = MediaStore.Images.Media.getBitmap(contentURI, data?.data)
            setStaffPic(bitmap)
        } else if (requestCode == PickSource.CAMERA.apply()) {
            // ACTION_IMAGE_CAPTURE without an output URI returns only a small thumbnail bitmap
            // under the "data" extra, and this thumbnail becomes the uploaded photo.
            val bitmap = data?.extras?.get("data") as Bitmap
            setStaffPic(bitmap)
        }
    }
}
