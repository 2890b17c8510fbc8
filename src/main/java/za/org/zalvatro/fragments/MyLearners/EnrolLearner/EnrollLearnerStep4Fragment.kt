/*
 * Final review step of learner enrolment. It shows the learner and caregiver details held in the
 * shared DataManager.learnerInstance, lets the user attach a profile photo, and submits the
 * enrolment. Data is bound again on each onResume, and all clicks go through one onClick that
 * dispatches by view id. The photo path runs through the stored camera preference, Dexter
 * permissions, a picker dialog and onActivityResult, and ends in setLearnerPic, which sets picFile
 * and picFilename. enrolLearner reads those fields later, so a photo must be chosen before Confirm
 * for it to be uploaded.
 */
package za.org.zalvatro.fragments.MyLearners.EnrolLearner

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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import com.github.kittinunf.result.Result

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.PickSource
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.trimChars
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.CareGiver
import za.org.zalvatro.service.LearnerService

/**
 * The fragment is its own View.OnClickListener, so every button registered in onViewCreated lands
 * in the single onClick and is told apart by its id.
 */
class EnrollLearnerStep4Fragment : Fragment(),View.OnClickListener{
    /**
     * Holds the inflated layout. toggleView and copyCaregiverProps look views up through it, while
     * the other methods use requireView().
     */
    private var root: View? = null
    /**
     * Stays null until setLearnerPic writes a chosen photo to disk, and enrolLearner checks it to
     * decide whether to upload a picture.
     */
    var picFile : File ?= null
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root  = inflater.inflate(R.layout.enroll_learner_step4, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnConfirm).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSecondary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPrimary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAdditional).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnUploadPhoto).setOnClickListener(this)
        // Only the primary caregiver panel starts visible; the secondary and additional panels
        // stay hidden until their tab button is tapped.
        requireView().findViewById<LinearLayout>(R.id.llPrimary).setVisibility(View.VISIBLE)
        requireView().findViewById<LinearLayout>(R.id.llSecondary).setVisibility(View.GONE)
        requireView().findViewById<LinearLayout>(R.id.llAdditional).setVisibility(View.GONE)
    }
    /**
     * Copies the shared learner into the review fields. Missing country or race objects show "-",
     * empty doctor fields show "-", and empty allergy or special-need text shows "None". For each
     * caregiver status only the first matching caregiver is shown. If no caregiver has that
     * status, the panel keeps whatever text it already had.
     */
    private fun databind(){
        requireView().findViewById<TextView>(R.id.tv_learner_name).text  = DataManager.learnerInstance.first_name + " " + DataManager.learnerInstance.last_name
        requireView().findViewById<TextView>(R.id.tv_learner_age_group).text = DataManager.learnerInstance.age_group_info?.label
        requireView().findViewById<TextView>(R.id.tv_learner_class).text = DataManager.learnerInstance.class_info?.name
        requireView().findViewById<TextView>(R.id.tv_learner_dob).text = DataManager.learnerInstance.date_of_birth
        requireView().findViewById<TextView>(R.id.tv_learner_idno).text = DataManager.learnerInstance.id_number
        requireView().findViewById<TextView>(R.id.tv_learner_gender).text = DataManager.learnerInstance.gender
        requireView().findViewById<TextView>(R.id.tv_start_date).text = DataManager.learnerInstance.started_on
        requireView().findViewById<TextView>(R.id.tv_fees).text = DataManager.learnerInstance.enrolled_fees.toString()
        requireView().findViewById<TextView>(R.id.tv_country_of_birth).text = DataManager.learnerInstance.country_of_birth?.name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_race_type).text = DataManager.learnerInstance.birth_race?.name ?: "-"
        requireView().findViewById<TextView>(R.id.tv_doctor_name).text = if (DataManager.learnerInstance.doctors_name.isEmpty()) "-" else DataManager.learnerInstance.doctors_name
        requireView().findViewById<TextView>(R.id.tv_doctor_phone).text = if (DataManager.learnerInstance.doctors_contact_no.isEmpty()) "-" else DataManager.learnerInstance.doctors_contact_no
        requireView().findViewById<TextView>(R.id.tv_allergies).text = if (DataManager.learnerInstance.other_allergies.isEmpty()) "None" else DataManager.learnerInstance.other_allergies
        requireView().findViewById<TextView>(R.id.tv_speciald).text = if (DataManager.learnerInstance.special_need_description.isEmpty()) "None" else DataManager.learnerInstance.special_need_description
        requireView().findViewById<TextView>(R.id.tv_special_need).text = if (DataManager.learnerInstance.is_special.toBoolean()) "Yes" else "No"
        DataManager.learnerInstance.caregivers.firstOrNull { t -> t.status_type == CareGiverStatusType.PRIMARY}?.let {
            copyCaregiverProps("primary",it)
        }
        DataManager.learnerInstance.caregivers.firstOrNull { t -> t.status_type == CareGiverStatusType.SECONDARY}?.let {
            copyCaregiverProps("secondary",it)
        }
        DataManager.learnerInstance.caregivers.firstOrNull { t -> t.status_type == CareGiverStatusType.ADDITIONAL}?.let {
            copyCaregiverProps("additional",it)
        }

    }
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnConfirm -> {
                    // The checkbox state is written back to the shared instance as an Int before
                    // submitting, so the copy taken in enrolLearner includes it.
                    DataManager.learnerInstance.is_confirmed = requireView().findViewById<CheckBox>(R.id.chkConfirm).isChecked.toInt()
                    enrolLearner()
            }
            R.id.btnPrimary -> {
                toggleView("Primary")
            }
            R.id.btnSecondary -> {
                toggleView("Secondary")
            }
            R.id.btnAdditional -> {
                toggleView("Additional")
            }
            R.id.btnUploadPhoto -> {
                // The stored preference decides, while the camera permission is still granted.
                // After permissions are granted the user must tap again to open the picture dialog.
                val hasCameraPermission = UserPreference.cameraPermitted(activity!!)
                if(hasCameraPermission){
                    showPictureDialog()
                }else{
                    requestPermissions()
                }
            }
        }
    }

    /**
     * Binding here rather than once in onViewCreated refreshes the summary each time the fragment
     * returns to the foreground, for example after the photo picker activity closes.
     */
    override fun onResume() {
        super.onResume()
        databind()
    }
    /**
     * Resets all three tab buttons to a white background with dark green text and hides all three
     * panels, then highlights one button and shows one panel. Both are looked up by building
     * resource names from the argument.
     */
    private fun toggleView(viewname : String) {
        requireView().findViewById<Button>(R.id.btnPrimary).setBackgroundColor(ContextCompat.getColor(this.activity!!, R.color.white_color))
        requireView().findViewById<Button>(R.id.btnSecondary).setBackgroundColor(ContextCompat.getColor(this.activity!!, R.color.white_color))
        requireView().findViewById<Button>(R.id.btnAdditional).setBackgroundColor(ContextCompat.getColor(this.activity!!, R.color.white_color))
        requireView().findViewById<Button>(R.id.btnPrimary).setTextColor(ContextCompat.getColor(this.activity!!, R.color.green_dark))
        requireView().findViewById<Button>(R.id.btnSecondary).setTextColor(ContextCompat.getColor(this.activity!!, R.color.green_dark))
        requireView().findViewById<Button>(R.id.btnAdditional).setTextColor(ContextCompat.getColor(this.activity!!, R.color.green_dark))
        requireView().findViewById<LinearLayout>(R.id.llAdditional).setVisibility(View.GONE)
        requireView().findViewById<LinearLayout>(R.id.llPrimary).setVisibility(View.GONE)
        requireView().findViewById<LinearLayout>(R.id.llSecondary).setVisibility(View.GONE)
        // For viewname "Secondary" this resolves the ids btnSecondary and llSecondary. A name with
        // no matching id gives identifier 0, findViewById returns null, and the safe calls leave
        // every tab unhighlighted and every panel hidden.
        var  btnview = root?.findViewById<Button>(resources.getIdentifier("btn"+viewname,"id",this.activity?.packageName.toString()))
        btnview?.setBackgroundColor(ContextCompat.getColor(this.activity!!, R.color.green_dark))
        btnview?.setTextColor(ContextCompat.getColor(this.activity!!, R.color.black_color))
        var view = root?.findViewById<LinearLayout>(resources.getIdentifier("ll"+viewname,"id",this.activity?.packageName.toString()))
        view?.setVisibility(View.VISIBLE)
    }

    /**
     * Fills one caregiver panel by building resource names from the prefix. For example, "primary"
     * plus "_tvName" gives primary_tvName, which is why databind passes lowercase prefixes while
     * toggleView uses capitalised names.
     */
    private fun copyCaregiverProps(viewname : String, caregiver : CareGiver) {
        root?.findViewById<TextView>(resources.getIdentifier(viewname+"_tvRelationshipType","id",this.activity?.packageName.toString()))?.text = caregiver?.relationship_type?.name
        root?.findViewById<TextView>(resources.getIdentifier(viewname+"_tvName","id",this.activity?.packageName.toString()))?.text = caregiver.name
        root?.findViewById<TextView>(resources.getIdentifier(viewname+"_tvPhone","id",this.activity?.packageName.toString()))?.text = caregiver.contact_no
        root?.findViewById<TextView>(resources.getIdentifier(viewname+"_tvEmail","id",this.activity?.packageName.toString()))?.text = caregiver.email_address
        // The address, city, zip code and province are each passed through toSafeString, joined
        // with ", ", and the result is passed through trimChars with a comma.
        root?.findViewById<TextView>(resources.getIdentifier(viewname+"_tvAddress","id",this.activity?.packageName.toString()))?.text = "${caregiver?.address.toSafeString()}, ${caregiver?.city?.name.toSafeString()}, ${caregiver.zip_code.toSafeString()}, ${caregiver?.province?.name.toSafeString()}".trimChars(',')
    }

    /**
     * Submits a copy of the shared learner so the worker thread has its own object while
     * DataManager is later reset. The school id is force-unwrapped on the calling thread, so a
     * learner without a school throws before any loader or thread starts.
     */
    private fun enrolLearner() {
        val learner = DataManager.learnerInstance.copy()
        val school_id = learner.school?.id!!
        val dialog = activity?.let { showloader(it) }
        thread(start=true){
            // The repository call and its callback run off the main thread, so every UI change
            // inside must go through runOnUiThread.
            DataFacade(activity).learnerRepository.enrolLearner(learner, school_id) {
                 //POST picture filename...
                 if ((picFile?.absolutePath.isNullOrEmpty() == false) && (picFilename.isNotEmpty())) {
                    //Upload the picture file synchronously...
                    var service = LearnerService().UpdateLearnerProfilePic(picFile?.absolutePath!!, picFilename, it.id!!).responseString()
                    // responseString() returns a request, response and result triple, and
                    // component3 takes the Result.
                    var result = service.component3()
                    when (result) {
                        is Result.Failure -> {
                            var error = result.getException()
                            println(error)
                            var responseHandlerWrapper = error.response.body().asString("application/json")
                            val errors = Utils.handleAPIError(responseHandlerWrapper)
                            activity?.runOnUiThread {
                                errors.forEach {
                                    Toast.makeText(this.context, it, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        else -> {}
                    }
                }
                // This reset and the success dialog run whether or not the photo upload failed, so
                // a failed upload does not undo the enrolment.
                DataManager.resetInstance(Learner::class.java)
                activity?.runOnUiThread {
                    showSuccessDialog()
                }
            }
            // The loader is dismissed from the worker thread once the repository call returns.
            dialog?.dismiss()
        }
    }

    /**
     * Shows a non-cancellable confirmation dialog. Its Close button also pops the back stack
     * through the entry named "Learner", inclusive, which removes that entry and everything above
     * it.
     */
    fun showSuccessDialog() {
        val layoutInflater = this.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.enrol_learner_step6, null)

        var dialog = Dialog(this.activity!!)
        view.findViewById<TextView>(R.id.tv_welldone_message).text = getString(R.string.new_learner_successfully_added)
        var btnClose = view.findViewById<Button>(R.id.btnClose)
        btnClose.setOnClickListener(){
            dialog.dismiss()
            activity?.supportFragmentManager?.popBackStack("Learner",FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // The window attributes are copied and set to match the parent in both directions. The
        // later setLayout call then overrides this, leaving the width matching the parent and the
        // height wrapping the content.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER_HORIZONTAL  or Gravity.CENTER_VERTICAL
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(view)
        dialog?.setCancelable(false)
        dialog?.window?.attributes=lp
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.show()
    }

    /**
     * An empty value means no photo has been chosen, and enrolLearner then skips the upload.
     */
    var picFilename : String = ""
    /**
     * Saves the bitmap as a PNG in the app's private "pics" directory under a random UUID name, so
     * each new pick produces a new file name, then shows the bitmap in the profile image.
     */
    private fun setLearnerPic(pic : Bitmap) {
        picFilename = "profile_pic_${UUID.randomUUID()}.png"
        picFile = File(activity?.getDir("pics",Context.MODE_PRIVATE), picFilename)
        val out = FileOutputStream(picFile)
        pic.compress(Bitmap.CompressFormat.PNG,70, out)
        out.flush()
        out.close()
        requireView().findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(pic)
    }

    /**
     * The item index picks the source: 0 opens the gallery picker and 1 opens the camera. Each
     * uses a PickSource request code that onActivityResult matches again.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(activity)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItems) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, PickSource.GALLERY.apply())
                }
                1 -> {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(intent, PickSource.CAMERA.apply())
                }
            }
        }
        pictureDialog.show()
    }

    /**
     * Requests the camera and storage permissions through Dexter. Only when all of them are
     * granted is the camera preference set, and onClick reads that preference on the next tap. The
     * rationale callback simply continues the request without showing an explanation, and
     * onSameThread delivers the callbacks on the thread that called check.
     */
    private fun requestPermissions(){
        Dexter.withActivity(activity)
            .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null && report.areAllPermissionsGranted()) {
                        val preferences = UserPreference.instance(activity!!)
                        with(UserPreference) { preferences.permitCamera = true }
                        Toast.makeText(activity, "Permissions are granted successfully.", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest?>?, token: PermissionToken?) {
                    token?.continuePermissionRequest()
                }
            }).withErrorListener(object : PermissionRequestErrorListener {
                override fun onError(error: DexterError?) {
                    Toast.makeText(activity, "Something went wrong while fetching the permissions.", Toast.LENGTH_LONG).show()
                }
            }).onSameThread().check()
    }

    /**
     * A cancelled result returns with no change, and request codes other than the two PickSource
     * values are ignored. A gallery result is decoded from its content URI. A camera result is
     * read from the "data" extra, which holds the small bitmap that ACTION_IMAGE_CAPTURE returns
     * when no output URI is given.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        if (requestCode == PickSource.GALLERY.apply()) {
            val contentURI = data?.data
            val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, contentURI)
                setLearnerPic(bitmap)
        } else if (requestCode == PickSource.CAMERA.apply()) {
            val thumbnail = data?.extras?.get("data") as Bitmap
                setLearnerPic(thumbnail)
        }
    }



}
