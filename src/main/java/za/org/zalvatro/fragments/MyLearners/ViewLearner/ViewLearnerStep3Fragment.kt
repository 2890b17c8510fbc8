/*
 * Shows one learner's details from the shared DataManager.learnerInstance, including personal
 * data, address, status, up to three caregivers and the actions a user can take on that learner.
 * onViewCreated reads the learner id from the arguments, starts background fetches and wires click
 * handlers; which handlers it wires depends on which BuildFlavor constant matches "giraffe".
 * databind then fills the views once the learner is available. Network calls run on plain threads,
 * through action objects that receive this fragment and a loader dialog, or through LearnerService
 * callbacks. Navigation to other pages goes through the static HomeScreen.homeScreen, and
 * DataManager's school, learner and province list are shared with the rest of the app.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.kittinunf.result.Result
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.UUID
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.PickSource
import za.org.zalvatro.common.Status
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.trimChars
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.CareGiver
import za.org.zalvatro.data.models.PaymentRecords
import za.org.zalvatro.service.LearnerService

/**
 * Acts as its own View.OnClickListener, so a single onClick routes every tap by view id. Some
 * views get this listener only in certain flavors or learner states, so their branches in onClick
 * run only in those cases.
 */
class ViewLearnerStep3Fragment : Fragment(), View.OnClickListener {

    /**
     * Kept from onCreateView for id lookups by name in toggleView and copyCaregiverProps. Those
     * lookups use safe calls, so they do nothing while it is null.
     */
    private var root: View? = null
    /**
     * Public and mutable, so code outside the fragment can read or replace it through the
     * instance.
     */
    var paymentrecords:MutableList<PaymentRecords> = ArrayList()
    /**
     * Replaced with a fresh empty list each time fetchAssessmentResult runs, before its thread
     * starts.
     */
    var assessment_result_responses:MutableList<AssessmentResponse> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The container is passed only to supply layout params.
        this.root = inflater.inflate(R.layout.view_learner_step3, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val  bundle  =  this.arguments
        // The !! throws a NullPointerException if the fragment was opened without a "learner_id"
        // string argument, so every caller must set it.
        val  learnerid =  bundle?.getString("learner_id")!!

        // Fetches the learner only when DataManager.learnerInstance has no id yet; otherwise the
        // cached learner is bound directly.
        fetchLearner(learnerid)
        // Payment records are fetched on every view creation, even when the learner is cached.
        // This call shows its own loader, so two loaders can be up at once when the learner is
        // also being fetched.
        fetchLearnerPaymentRecord(learnerid)

        // These six listeners are set in every flavor. tvViewPaymentRecord, tvEdit and
        // profile_image get theirs only in some branches below, and tvReactive and tvMarkLeft get
        // theirs only in databind, depending on status.
        requireView().findViewById<Button>(R.id.btnClose).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPrimary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSecondary).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAdditional).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvViewAttendanceRecord).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvViewLastAssessment).setOnClickListener(this)

        // Both sides are upper-cased, so the match ignores case, and only the first matching
        // branch runs. In this branch the payment record and edit views get no listener. tvEdit is
        // made INVISIBLE, which keeps its space in the layout, while the others are made GONE.
        if(BuildFlavor.MEERKAT.toString().toUpperCase() == "giraffe".toUpperCase()){
            requireView().findViewById<TextView>(R.id.tvReactive).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvMarkLeft).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvEdit).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.tvViewPaymentRecord).visibility = View.GONE
        }
        else if(BuildFlavor.LION.toString().toUpperCase() == "giraffe".toUpperCase()){
            requireView().findViewById<TextView>(R.id.tvViewPaymentRecord).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvViewLastAssessment).text = getString(R.string.view_my_child_assessment)
            requireView().findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)

            requireView().findViewById<TextView>(R.id.tvReactive).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvMarkLeft).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.whatsapp_contact_primary).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.whatsapp_contact_secondary).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.whatsapp_contact_additional).visibility = View.GONE
        }
        else{
            requireView().findViewById<TextView>(R.id.tvViewPaymentRecord).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)

            requireView().findViewById<CircleImageView>(R.id.profile_image).setOnClickListener(this)
        }


        // Starts on the primary caregiver panel. The three buttons keep the colours the layout
        // gives them until toggleView first runs.
        requireView().findViewById<LinearLayout>(R.id.llPrimary).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llSecondary).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llAdditional).visibility = View.GONE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnClose-> {
                activity?.onBackPressed()
            }
            R.id.btnPrimary-> {
                toggleView("Primary")
            }
            R.id.btnSecondary-> {
                toggleView("Secondary")
            }
            R.id.btnAdditional-> {
                toggleView("Additional")
            }
            R.id.tvReactive-> {
                activateLearner()
            }
            R.id.tvMarkLeft-> {
                displayLeaveConfirmationStep1()
            }
            R.id.tvEdit-> {
                displayEditStep()
            }
            R.id.tvViewAttendanceRecord-> {
                // Builds the first and last day of the current month. Setting day 1 before adding
                // a month avoids clamping: starting from the 31st of January, adding a month would
                // land on the last day of February, and subtracting a day would then give the day
                // before it. Calendar.MONTH is zero-based, hence the +1. For a February in a leap
                // year this yields YEAR-2-1 and YEAR-2-29, with no zero padding, before
                // formatAppDate is applied.
                val cal = Utils.today().toDate()
                cal.set(Calendar.DAY_OF_MONTH, 1)
                val fromdate = "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH) +  1}-${1}"
                cal.add(Calendar.MONTH, 1)
                cal.add(Calendar.DAY_OF_MONTH, -1)
                val todate = "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH) +  1}-${cal.get(Calendar.DAY_OF_MONTH)}"

                this.fetchAttendance(Utils.formatAppDate(fromdate), Utils.formatAppDate(todate))
            }
            R.id.tvViewPaymentRecord-> {
                // Nothing happens if HomeScreen.homeScreen is null. No arguments are passed to the
                // new page.
                var homeScreenInstance = HomeScreen.homeScreen
                homeScreenInstance?.loadPage(ViewPaymentRecordFragment())
            }
            R.id.tvViewLastAssessment-> {
                this.fetchAssessmentResult()
            }
            R.id.profile_image-> {
                // The flag is stored only after every permission in requestPermissions was
                // granted; once it is set the picker opens without asking again, as long as the
                // camera permission has not been taken back.
                if (UserPreference.cameraPermitted(requireActivity())) {
                    showPictureDialog()
                } else {
                    requestPermissions()
                }
            }
        }
    }


    /**
     * Fills every view from DataManager.learnerInstance, so that instance must already hold the
     * learner. requireView means it must run while the view exists and, since it touches views, on
     * the main thread. It is public so it can also be called from outside the fragment.
     */
    fun databind() {

        // The list is indexed by province_id - 1, so ids are taken to start at 1 and follow list
        // order. For example, id 3 reads element 2. An id of 0, or one above the list size, throws
        // IndexOutOfBoundsException.
        var province_list = DataManager.provinceList.toMutableList()

        requireView().findViewById<TextView>(R.id.tv_name).setText(DataManager.learnerInstance.first_name + " " + DataManager.learnerInstance.last_name)
        // Null or blank values show "-" here and in the similar fields below.
        requireView().findViewById<TextView>(R.id.tv_learner_gender).setText(if (DataManager.learnerInstance.gender.isNullOrBlank()) "-"  else DataManager.learnerInstance.gender)
        requireView().findViewById<TextView>(R.id.tv_age_group).setText(DataManager.learnerInstance.age_group_info?.label)
        requireView().findViewById<TextView>(R.id.tv_fees).setText(DataManager.learnerInstance.enrolled_fees.toString())
        requireView().findViewById<TextView>(R.id.tv_class).setText(DataManager.learnerInstance.class_info?.name)
        requireView().findViewById<TextView>(R.id.tv_dob).setText(DataManager.learnerInstance.date_of_birth)
        requireView().findViewById<TextView>(R.id.tv_idno).setText(DataManager.learnerInstance.id_number)
        requireView().findViewById<TextView>(R.id.tv_start_date).setText(DataManager.learnerInstance.started_on)
        requireView().findViewById<TextView>(R.id.tv_country_of_birth).setText(DataManager.learnerInstance.country_of_birth?.name ?: "-")
        requireView().findViewById<TextView>(R.id.tv_race_type).setText(DataManager.learnerInstance.birth_race?.name ?: "-")
        requireView().findViewById<TextView>(R.id.tv_doctor_name).setText(if (DataManager.learnerInstance.doctors_name.isNullOrBlank()) "-"  else DataManager.learnerInstance.doctors_name)
        requireView().findViewById<TextView>(R.id.tv_doctor_phone).setText(if (DataManager.learnerInstance.doctors_contact_no.isNullOrBlank()) "-"  else DataManager.learnerInstance.doctors_contact_no)
        requireView().findViewById<TextView>(R.id.tv_allergies).setText(if (DataManager.learnerInstance.other_allergies.isNullOrBlank()) "-"  else DataManager.learnerInstance.other_allergies)
        requireView().findViewById<TextView>(R.id.tv_speciald).setText(if (DataManager.learnerInstance.special_need_description.isNullOrBlank()) "-"  else  DataManager.learnerInstance.special_need_description)
        requireView().findViewById<TextView>(R.id.tv_special_need).setText(if (DataManager.learnerInstance.is_special.toBoolean()) "Yes" else "No")

        if(DataManager.learnerInstance.province_id != null){
            // Writes the looked-up name into the shared learner's province object. If province
            // itself is null, the safe call skips the assignment and no name is shown.
            DataManager.learnerInstance.province?.name = province_list[DataManager.learnerInstance.province_id!! - 1].toString()
        }

        // Parts are joined as address, city, province, zip, each passed through toSafeString
        // first. The caregiver address below puts zip before province.
        var address = "${DataManager.learnerInstance.address.toSafeString()}, " +
                "${DataManager.learnerInstance.city?.name.toSafeString()}, " +
                "${DataManager.learnerInstance.province?.name.toSafeString()}, " +
                "${DataManager.learnerInstance.zip_code.toSafeString()}"
        requireView().findViewById<TextView>(R.id.tv_address).setText(address.trimChars(','))

        // When there is no photo_url, the image set by the layout stays.
        if (!DataManager.learnerInstance.photo_url.isNullOrEmpty()){
            Picasso.with(activity).load(DataManager.learnerInstance.photo_url).into(requireView().findViewById<CircleImageView>(R.id.profile_image))
        }

        // Active and dormant shows DORMANT, active alone shows ACTIVE, and anything else shows
        // INACTIVE. Only the highlighted action gets this fragment as its listener. Listeners are
        // never removed, so a view that received one in an earlier bind keeps it.
        if(DataManager.learnerInstance.is_active.toBoolean()){
            if(DataManager.learnerInstance.is_dormant.toBoolean()){
                requireView().findViewById<TextView>(R.id.tv_status).text = Status.DORMANT.apply()
            }
            else{
                requireView().findViewById<TextView>(R.id.tv_status).text = Status.ACTIVE.apply()
            }
            requireView().findViewById<TextView>(R.id.tvReactive).setBackgroundResource(R.drawable.gray_boarder_rounded_background)
            requireView().findViewById<TextView>(R.id.tvReactive).setTextColor(ContextCompat.getColor(requireActivity(), R.color.black_color))
            requireView().findViewById<TextView>(R.id.tvMarkLeft).setBackgroundResource(R.drawable.red_boarder_rounded_background)
            requireView().findViewById<TextView>(R.id.tvMarkLeft).setTextColor(ContextCompat.getColor(requireActivity(), R.color.white_color))
            requireView().findViewById<TextView>(R.id.tvMarkLeft).setOnClickListener(this)
        }
        else{
            requireView().findViewById<TextView>(R.id.tv_status).text = Status.INACTIVE.apply()
            requireView().findViewById<TextView>(R.id.tvMarkLeft).setBackgroundResource(R.drawable.gray_boarder_rounded_background)
            requireView().findViewById<TextView>(R.id.tvReactive).setBackgroundResource(R.drawable.red_boarder_rounded_background)
            requireView().findViewById<TextView>(R.id.tvReactive).setTextColor(ContextCompat.getColor(requireActivity(), R.color.white_color))
            requireView().findViewById<TextView>(R.id.tvReactive).setOnClickListener(this)
        }

        // find takes the first caregiver of this type and ignores any others. If there is none,
        // the primary panel keeps its layout text.
        val primaryCareGiver = DataManager.learnerInstance.caregivers.find{it.status_type == CareGiverStatusType.PRIMARY}
        primaryCareGiver?.let { copyCaregiverProps("primary", it) }

        // In this flavor, editing stays visible only when the primary caregiver's email equals the
        // signed-in user's. A missing primary caregiver or email also hides it.
        if(BuildFlavor.LION.toString().toUpperCase() == "giraffe".toUpperCase()){
            // Shadows the outer primaryCareGiver with the same lookup.
            val primaryCareGiver = DataManager.learnerInstance.caregivers.find{it.status_type == CareGiverStatusType.PRIMARY}
            if (primaryCareGiver?.email_address != CurrentUser.emailAddress){
                requireView().findViewById<TextView>(R.id.tvEdit).visibility = View.INVISIBLE
            }
        }

        // The handler captures the caregiver found above. A missing caregiver, contact number or
        // name throws at !!, and the empty catch swallows that, along with anything addToWhatsapp
        // throws, so the tap silently does nothing.
        requireView().findViewById<TextView>(R.id.whatsapp_contact_primary).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val phone = primaryCareGiver?.contact_no!!
                    val caregivername = primaryCareGiver?.name!!
                    addToWhatsapp(phone, caregivername)
                }
                catch (ex: Exception){

                }
            }
        })

        val secondaryCareGiver = DataManager.learnerInstance.caregivers.find{it.status_type == CareGiverStatusType.SECONDARY}
        secondaryCareGiver?.let { copyCaregiverProps("secondary", it) }
        // Same pattern as the primary link. A missing secondary caregiver makes the tap do
        // nothing.
        requireView().findViewById<TextView>(R.id.whatsapp_contact_secondary).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val phone = secondaryCareGiver?.contact_no!!
                    val caregivername = secondaryCareGiver?.name!!
                    addToWhatsapp(phone, caregivername)
                }
                catch (ex: Exception){

                }
            }
        })


        val additionalCareGiver = DataManager.learnerInstance.caregivers.find{it.status_type == CareGiverStatusType.ADDITIONAL}
        additionalCareGiver?.let { copyCaregiverProps("additional", it) }
        // Same pattern for the additional caregiver.
        requireView().findViewById<TextView>(R.id.whatsapp_contact_additional).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val phone = additionalCareGiver?.contact_no!!
                    val caregivername = additionalCareGiver?.name!!
                    addToWhatsapp(phone, caregivername)
                }
                catch (ex: Exception){

                }
            }
        })

        // A missing age group or maxAge counts as 0, so it also disables the link. A maxAge of 2
        // disables it, while 3 leaves it enabled. This only ever disables the link; nothing here
        // enables it again.
        if((DataManager.learnerInstance.age_group_info?.maxAge ?: 0) <= 2){
            requireView().findViewById<TextView>(R.id.tvViewLastAssessment).isEnabled = false
            requireView().findViewById<TextView>(R.id.tvViewLastAssessment).setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray_color))
        }
    }

    /**
     * Resets all three tab buttons and hides all panels, then highlights the one chosen by name.
     * viewname must match the id suffix exactly: "Secondary" resolves to btnSecondary and
     * llSecondary. An unknown name makes getIdentifier return 0, and with no view of that id, all
     * three panels stay hidden.
     */
    private fun toggleView(viewname: String){
        requireView().findViewById<Button>(R.id.btnPrimary).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color));
        requireView().findViewById<Button>(R.id.btnSecondary).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color));
        requireView().findViewById<Button>(R.id.btnAdditional).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color));

        requireView().findViewById<Button>(R.id.btnPrimary).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark));
        requireView().findViewById<Button>(R.id.btnSecondary).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark));
        requireView().findViewById<Button>(R.id.btnAdditional).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark));

        requireView().findViewById<LinearLayout>(R.id.llPrimary).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llSecondary).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llAdditional).visibility = View.GONE

        root?.findViewById<Button>(resources.getIdentifier("btn"+viewname, "id", activity?.packageName.toString()))?.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.green_dark));
        root?.findViewById<Button>(resources.getIdentifier("btn"+viewname, "id", activity?.packageName.toString()))?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black_color));
        root?.findViewById<LinearLayout>(resources.getIdentifier("ll"+viewname, "id", activity?.packageName.toString()))?.visibility = View.VISIBLE
    }

    /**
     * Opens the next page through HomeScreen without arguments. It is a no-op when
     * HomeScreen.homeScreen is null.
     */
    private fun displayLeaveConfirmationStep1() {

        var fragment = ViewLearnerStep4Fragment()
        val homeScreenInstance = HomeScreen.homeScreen
        homeScreenInstance?.loadPage(fragment)
    }

    private fun displayEditStep() {

        var fragment = EditLearnerFragment()
        val homeScreenInstance = HomeScreen.homeScreen
        homeScreenInstance?.loadPage(fragment)
    }

    /**
     * viewname is the lowercase id prefix, for example "primary" for primary_tvName. Each field is
     * set only when a view with that generated id exists in root, so a missing id is skipped
     * rather than thrown.
     */
    private fun copyCaregiverProps(viewname: String, caregiver: CareGiver) {
        var province_list = DataManager.provinceList.toMutableList()

        root?.let { root -> root.findViewById<TextView>(resources.getIdentifier("${viewname}_tvRelationshipType", "id", activity?.packageName.toString()))?.let { view -> view.text = caregiver.relationship_type?.name } }
        root?.let { root -> root.findViewById<TextView>(resources.getIdentifier("${viewname}_tvName", "id", activity?.packageName.toString()))?.let { view -> view.text = caregiver.name } }
        root?.let { root -> root.findViewById<TextView>(resources.getIdentifier("${viewname}_tvPhone", "id", activity?.packageName.toString()))?.let { view -> view.text = caregiver.contact_no } }
        root?.let { root -> root.findViewById<TextView>(resources.getIdentifier("${viewname}_txtWhatsappNumber", "id", activity?.packageName.toString()))?.let { view -> view.text = caregiver.alternative_number } }
        root?.let { root -> root.findViewById<TextView>(resources.getIdentifier("${viewname}_tvEmail", "id", activity?.packageName.toString()))?.let { view -> view.text = caregiver.email_address } }

        if(caregiver.province_id != null){
            // Like the learner's province, this writes the looked-up name into the caregiver
            // object held by the shared learner, using the same province_id - 1 indexing.
            caregiver.province?.name = province_list[caregiver.province_id!! - 1].toString()
        }

        var address = "${caregiver.address.toSafeString()}, " +
                "${caregiver.city?.name.toSafeString()}, " +
                "${caregiver.zip_code.toSafeString()}, " +
                "${caregiver.province?.name.toSafeString()}"
        root?.let { root -> root.findViewById<TextView>(resources.getIdentifier("${viewname}_tvAddress", "id", activity?.packageName.toString()))?.let { view -> view.text = address.trimChars(',') } }
    }

    private fun activateLearner() {

        // Throws if no school or learner id is loaded. The action receives this fragment and the
        // loader dialog.
        val schoolid = DataManager.schoolInstance.id!!
        val learnerid = DataManager.learnerInstance.id!!

        val alertDialog: Dialog? = activity?.showloader()

        thread(start = true, block = ActivateLearnerAction(this, schoolid, learnerid, alertDialog))
    }


    /**
     * On Android M and above without READ_CONTACTS, this requests it with code 25 and returns.
     * Nothing here resumes the action after the grant, so the user must tap again. With
     * permission, a number already in contacts opens WhatsApp; otherwise the contact insert screen
     * opens with the name and number filled in.
     */
    private fun addToWhatsapp(number: String?, name: String?){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requireActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), 25)
                return
            }
        }

        // A null or empty number does nothing. A number made only of spaces still goes on to the
        // lookup.
        if (number != null && number != "") {
            if (contactExists(requireContext(), number)) {
                openWhatsappConversation(number, "");
            } else {
                addToContacts(number, name);
            }
        }
    }

    fun fetchLearner(learnerId: String) {

        if(DataManager.learnerInstance.id == null) {
            val schoolid = DataManager.schoolInstance.id!!
            // learnerId is a non-null String, so this !! never throws. The school id !! above
            // throws when no school is loaded.
            val learnerid = learnerId!!

            val alertDialog: Dialog? = activity?.showloader()

            thread(start = true, block = ViewLearnerStep3FetchLearnerAction(this, schoolid, learnerid, alertDialog))
        }
        else{
            databind()
        }
    }

    /**
     * PhoneLookup matches the number against stored numbers in the device's own way, and any
     * matching row counts as existing. The query needs READ_CONTACTS, which addToWhatsapp checks
     * before calling this.
     */
    fun contactExists(context: Context, number: String?): Boolean {
        /// number is the phone number
        val lookupUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        val mPhoneNumberProjection = arrayOf(
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME
        )
        var cur: Cursor? = null
        try {
            cur = context.getContentResolver().query(
                lookupUri,
                mPhoneNumberProjection, null, null, null
            )
            // A null cursor from query makes this !! throw out of the method. The finally block
            // closes a non-null cursor even on the early return.
            if (cur!!.moveToFirst()) {
                return true
            }
        } finally {
            if (cur != null) cur!!.close()
        }
        return false
    }

    private fun fetchLearnerPaymentRecord(learnerId: String) {

        // Throws if no school is loaded. The payment action gets this fragment and the loader.
        val schoolid = DataManager.schoolInstance.id!!
        val learnerid = learnerId!!

        val alertDialog: Dialog? = activity?.showloader()

        thread(start = true, block = ViewLearnerStep3FetchPaymentRecordAction(this, schoolid, learnerid, alertDialog))
    }

    private fun fetchAttendance(fromDate: String, toDate : String) {

        val schoolid = DataManager.schoolInstance.id!!
        val learnerid = DataManager.learnerInstance.id!!
        // A learner without a class sends an empty class id.
        val classid = DataManager.learnerInstance.class_info?.id ?: ""

        val alertDialog: Dialog? = activity?.showloader()

        thread(start = true) {
            // DataFacade is created on the worker thread. The loader is dismissed as soon as
            // getLearnerAttendance returns on that thread.
            val repo = DataFacade(activity).learnerRepository
            // The callback holds no reference to this fragment; it opens the attendance page itself
            repo.getLearnerAttendance(schoolid, classid, learnerid, fromDate, toDate, AttendanceListHandler)
            alertDialog?.dismiss()
        }
    }

    fun openWhatsappConversation(mobile: String?, message: String) {
        // Numbers are parsed with default region "ZA", so a local number such as 0821234567
        // becomes +27821234567 in E.164. The message is appended to the URL unencoded; the only
        // caller here passes "". A parse failure is only printed to stderr, so the user sees
        // nothing.
        val phoneNumberUtil = PhoneNumberUtil.createInstance(context)
        try {
            val phoneNumberProto = phoneNumberUtil.parse(mobile, "ZA")
            val phoneNumberE164: String =
                phoneNumberUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164)

            val url = "https://api.whatsapp.com/send?phone=$phoneNumberE164&text=$message"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            requireContext().startActivity(intent)
        } catch (e: NumberParseException) {
            System.err.println("NumberParseException was thrown: $e")
        }
    }

    /**
     * Request code 1 matches neither picker branch in onActivityResult unless PickSource happens
     * to use it. WhatsApp does not open after saving; the next tap finds the contact and opens it.
     */
    private fun addToContacts(number: String?, name: String?){
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent
            .putExtra(ContactsContract.Intents.Insert.NAME, name)
            .putExtra(ContactsContract.Intents.Insert.PHONE, number)
        startActivityForResult(intent, 1)
    }

    private fun fetchAssessmentResult() {

        // Throws when the learner has no age group. databind disables this link in that case, but
        // only once it has run.
        val ageid = DataManager.learnerInstance.age_group_info?.id!!
        val learnerid = DataManager.learnerInstance.id!!

        assessment_result_responses = ArrayList<AssessmentResponse>()

        val alertDialog: Dialog? = activity?.showloader()

        thread(start = true, block = FetchAssessmentResultAction(this, ageid, learnerid, alertDialog))
    }

    fun fetchCompetenciesAssessmentResult() {

        // Unlike the other fetches, this one shows no loader dialog.
        val ageid = DataManager.learnerInstance.age_group_info?.id!!
        val learnerid = DataManager.learnerInstance.id!!

        thread(start = true, block = FetchCompetenciesAssessmentResultAction(this, ageid, learnerid))
    }

    private fun setLearnerPic(pic: Bitmap) {

        // The random UUID gives each upload a new file in the app-private "pics" directory. PNG is
        // lossless, so the quality value 70 is ignored by the compressor.
        val filename = "profile_pic_${UUID.randomUUID()}" + ".png"

        val directory: File? = activity?.getDir("pics", Context.MODE_PRIVATE)

        val mypath = File(directory, filename)

        val fos: OutputStream = FileOutputStream(mypath)

        pic.compress(Bitmap.CompressFormat.PNG, 70, fos)

        fos.flush()
        fos.close()

        val alertDialog: Dialog? = activity?.showloader()

        val lservice = LearnerService()
        // The upload uses the saved file's absolute path. The loader is dismissed after either
        // outcome.
        lservice.UpdateLearnerProfilePic(mypath.absolutePath, filename, DataManager.learnerInstance.id!!)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // The response body is stored as the new photo_url unchanged. The view
                        // shows the local bitmap rather than reloading from that URL.
                        val photoUrl = result.get()

                        DataManager.learnerInstance.photo_url = photoUrl
                        requireView().findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(pic)

                        Toast.makeText(activity, "Picture successfully uploaded.", Toast.LENGTH_SHORT).show();
                    }
                    is Result.Failure -> {
                        val err = result.getException()
                        println(err)
                        // The error response body is read as text and handed to
                        // Utils.handleAPIError, and each message it returns is shown as a long
                        // toast.
                        var result = err.response.body().asString("application/json")
                        val validation_errors = Utils.handleAPIError(result)
                        for (c in validation_errors) {
                            Toast.makeText(context, c, Toast.LENGTH_LONG).show();
                        }
                    }

                }
                alertDialog?.dismiss()
            }
    }

    /**
     * Item index 0 opens the gallery and index 1 opens the camera. Each uses its PickSource code,
     * which onActivityResult then uses to tell the results apart.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(activity)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItems,
            DialogInterface.OnClickListener { _, which ->
                when (which) {
                    0 -> {
                        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(galleryIntent, PickSource.GALLERY.apply())
                    }
                    1 -> {
                        // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail in
                        // the "data" extra, which is what onActivityResult reads.
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        startActivityForResult(intent, PickSource.CAMERA.apply())
                    }
                }
            })
        pictureDialog.show()
    }

    /**
     * Unlike Fragment.requestPermissions(array, code) used in addToWhatsapp, this asks through
     * Dexter for camera and storage together. The picker is not opened here, so after granting the
     * user taps the picture again.
     */
    private fun requestPermissions(){

        Dexter.withActivity(activity)
            .withPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // A partial grant stores nothing, so the next tap asks again.
                    if (report != null && report.areAllPermissionsGranted()) {
                        with(UserPreference) { (UserPreference.instance(requireActivity())).permitCamera = true }
                        Toast.makeText(activity, "Permissions are granted successfully.", Toast.LENGTH_SHORT).show();
                    }
                }
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?, token: PermissionToken?
                ) {
                    // Continues the request without showing any rationale to the user.
                    token?.continuePermissionRequest()
                }
            }).withErrorListener(object : PermissionRequestErrorListener {
                override fun onError(error: DexterError?) {
                    Toast.makeText(activity, "Something went wrong while fetching the permissions.", Toast.LENGTH_LONG).show();
                }
            }).onSameThread().check()
    }

    /**
     * Only RESULT_CANCELED stops early; any other result code goes on to the branches below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }

        if (requestCode == PickSource.GALLERY.apply()) {
            val contentURI = data?.data
            // Loads the full-size image from the picked content URI. The !! throws if the fragment
            // is no longer attached to an activity.
            val bitmap = MediaStore.Images.Media.getBitmap(activity?.getContentResolver()!!, contentURI)
            setLearnerPic(bitmap)
        } else if (requestCode == PickSource.CAMERA.apply()) {
            // The cast throws if the camera app returned no "data" bitmap.
            val thumbnail = data?.extras?.get("data") as Bitmap
            setLearnerPic(thumbnail)
        }
    }
}
