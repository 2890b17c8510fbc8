/*
 * Shows and edits a school's general profile: school details, learner counts by age group,
 * mentors, location and start dates. When the view is created, two background threads load the
 * school record and the age-group breakdown for the id held in
 * `DataManager.Factory.schoolInstance`. Results are written back to that shared instance and bound
 * to the form on the UI thread. Saving copies the form into the same shared school object and
 * sends it through `schoolRepository.saveSchool`; a successful save shows a confirmation dialog
 * and leaves the screen. The city and province spinners are filled only after the school record
 * arrives, so their preselection reflects the fetched ids.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.annotation.SuppressLint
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
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupCount
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.School

/**
 * Click handling for the back, save and two date fields is routed through this fragment, so every
 * handled id must be listed in `onClick`.
 */
class GeneralInfoFragment : Fragment(), View.OnClickListener {

    /**
     * Holds the most recent learner breakdown; it is replaced only when the repository returns a
     * non-null response.
     */
    var AgeGroupCountInfo = AgeGroupCount()
    /**
     * Replaced on each save by a reference to the shared school, so this field and
     * `DataManager.Factory.schoolInstance` then point at the same object.
     */
    var SchoolUpdateInstance = School()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_school_profile_general_info, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

            // Both loads start their own thread and can finish in either order; each binds only
            // the widgets it owns.
            fetchSchoolsById()
            fetchLearnerCountDetail()
            // Set up click listeners
            view.findViewById<TextView>(R.id.tvCommencementDate).setOnClickListener(this)
            // The two date fields are clickable text views that open a picker, so dates are set by
            // clicking these fields.
            view.findViewById<TextView>(R.id.tvGrowCommencementDate).setOnClickListener(this)
            view.findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
            view.findViewById<TextView>(R.id.btnSave).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.btnBack ->{
                activity?.onBackPressed()

            }
            R.id.btnSave ->{
                bindAndUpdate()

            }

            // Each date field opens a picker bound to that same view; `bindAndUpdate` later reads
            // the view's text back as the date.
            R.id.tvCommencementDate -> {
                // Show date picker
                datepicker(requireView().findViewById<TextView>(R.id.tvCommencementDate),this.activity!!).show()

            }
            R.id.tvGrowCommencementDate -> {
                datepicker(requireView().findViewById<TextView>(R.id.tvGrowCommencementDate),this.activity!!).show()

            }


        }

    }

    /**
     * Index 0 is a placeholder with id 0, so a spinner left at position 0 maps back to "no
     * province" in `bindAndUpdate`.
     */
    private fun fetchProvinces(){
        val spinnerProvinces = DataManager.Factory.provinceList.toMutableList()
        spinnerProvinces.add(0, Province(id = 0, name = "Select Province"))
        val provinceAdapter = ArrayAdapter(this.activity!!,R.layout.custom_spinner_item_province,spinnerProvinces)
        provinceAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.provinceSpinner).setAdapter(provinceAdapter)
        var selectedProvinceTemp = DataManager.Factory.schoolInstance.region_id
        // A null or zero `region_id` counts as unset: `(null ?: 0) > 0` is false, so the
        // placeholder is selected.
        if(selectedProvinceTemp ?: 0 > 0){

            // The position is found by matching ids over the list that already includes the
            // placeholder, so a region with id 5 at list index 2 lands at spinner position 3.
            val spProvinceId = spinnerProvinces.indexOfFirst { it.id == DataManager.Factory.schoolInstance.region_id  }
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(spProvinceId)
        }else{
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
        }
    }
    /**
     * Mirrors `fetchProvinces`, using `cityList`, the city spinner and `city_id`; the placeholder
     * city also has id 0.
     */
    private fun fetchCities(){
        val spinnerCities = DataManager.Factory.cityList.toMutableList()
        spinnerCities.add(0, City(id = 0, name = "Select City"))
        val cityAdapter = ArrayAdapter(this.activity!!,R.layout.custom_spinner_item_city,spinnerCities)
        cityAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_city)
        requireView().findViewById<Spinner>(R.id.citySpinner).setAdapter(cityAdapter)
        val selectedCityTemp = DataManager.Factory.schoolInstance.city_id
        if(selectedCityTemp ?: 0 > 0){
            val spCityId = spinnerCities.indexOfFirst { it.id == DataManager.Factory.schoolInstance.city_id  }
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(spCityId)
        }else{
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0)
        }
    }

    /**
     * The `!!` on the school id means the shared school must already carry an id before this
     * fragment's view is created.
     */
    private fun fetchLearnerCountDetail(){

        // show loader
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.showloader()

        // The repository call runs off the main thread; widget updates are posted back with
        // `runOnUiThread`.
        thread {
            val srv = DataFacade(this.activity).schoolRepository
            srv.getLearnerCountBreakup(schoolId) { response ->
                AgeGroupCountInfo = response ?: return@getLearnerCountBreakup


                activity?.runOnUiThread(java.lang.Runnable {
                    // The callback can arrive after the view is destroyed, so binding is skipped
                    // when the fragment has no view.
                    if (view == null) return@Runnable
                    // bind values
                    requireView().findViewById<EditText>(R.id.txtTotalLearners).setText(AgeGroupCountInfo.total_learners.toString())
                    // Each age field takes the first breakdown entry whose `min_age` matches: 0
                    // feeds the "2 and below" field, then 2 through 8 feed the one-year bands. If
                    // there is no such entry, or its count is null, the field is left blank.
                    requireView().findViewById<EditText>(R.id.tv_2belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 0 }?.no_of_learners?.toString() ?: "")
                    requireView().findViewById<EditText>(R.id.tv_2to3belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 2 }?.no_of_learners?.toString() ?: "")
                    requireView().findViewById<EditText>(R.id.tv_3to4belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 3 }?.no_of_learners?.toString() ?: "")
                    requireView().findViewById<EditText>(R.id.tv_4to5belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 4 }?.no_of_learners?.toString() ?: "")
                    requireView().findViewById<EditText>(R.id.tv_5to6belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 5 }?.no_of_learners?.toString() ?: "")

                    requireView().findViewById<EditText>(R.id.tv_6to7belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 6 }?.no_of_learners?.toString() ?: "")

                    requireView().findViewById<EditText>(R.id.tv_7to8belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 7 }?.no_of_learners?.toString() ?: "")

                    requireView().findViewById<EditText>(R.id.tv_8to9belowId).setText(
                        AgeGroupCountInfo.total_breakdown.firstOrNull { ab-> ab.min_age != null && ab.min_age == 8 }?.no_of_learners?.toString() ?: "")


                })
            }
            dialog?.dismiss()
        }
    }

    /**
     * Refreshes the shared school from the repository; a null response triggers the offline
     * confirmation and leaves the current shared instance and form untouched.
     */
    private fun fetchSchoolsById(){

        // show loader
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.showloader()

        thread {
            val srv = DataFacade(this.activity).schoolRepository
            srv.getSchoolById(schoolId) { response ->
                if(response == null){
                    // offline mode
                    activity?.showOfflineConfirmation()
                return@getSchoolById
                }
                // Storing the response first matters because `bind`, `fetchCities` and
                // `fetchProvinces` all read from `DataManager.Factory.schoolInstance`, not from
                // the response.
                DataManager.Factory.schoolInstance = response
                activity?.runOnUiThread(java.lang.Runnable {
                    if (view == null) return@Runnable
                    // bind values
                    bind()

                })
            }
            dialog?.dismiss()
        }
    }
    @SuppressLint("SetTextI18n")
    fun bind(){
        requireView().findViewById<TextView>(R.id.tv_schoolname ).setText((DataManager.Factory.schoolInstance.name ?: "" ))

        // When the id's string form is exactly "NULL", the field is left blank; otherwise that
        // string is shown.
        requireView().findViewById<EditText>(R.id.txtIDCode)
            .setText((DataManager.Factory.schoolInstance.id.toSafeString() ?: "" ).let { if(it == "NULL") "" else DataManager.Factory.schoolInstance.id.toSafeString() ?: "" })
        requireView().findViewById<EditText>(R.id.txtECDCode)
            .setText((DataManager.Factory.schoolInstance.ecd_code.toSafeString() ?: "" ).let { if(it == "NULL") "" else DataManager.Factory.schoolInstance.ecd_code.toSafeString() ?: "" })
        requireView().findViewById<EditText>(R.id.txtSchoolName)
            .setText((DataManager.Factory.schoolInstance.name ?: "" ))
        requireView().findViewById<EditText>(R.id.address)
            .setText((DataManager.Factory.schoolInstance.schoolAddress ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.tvCommencementDate)
            .setText(Utils.formatAppDate(DataManager.Factory.schoolInstance.school_commencement_date ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.tvGrowCommencementDate)
            .setText(Utils.formatAppDate(DataManager.Factory.schoolInstance.ecd_start_date ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.tv_status)
            .setText((DataManager.Factory.schoolInstance.school_status.toSafeString() ?: "" ))
        requireView().findViewById<EditText>(R.id.txtTotalCapacity)
            .setText((DataManager.Factory.schoolInstance.capacity.toSafeString() ).toString())
        // Shows the two gender percentages as "male/female", e.g. 52 and 48 give "52/48"; a
        // missing gender entry shows 0 on that side.
        requireView().findViewById<EditText>(R.id.tvTotalLearnersByGender)
            .setText(""+(DataManager.Factory.schoolInstance.learnerBYGender?.firstOrNull{it.gender == "Male"}?.gender_percent ?: 0 )+"/"+
                    (DataManager.Factory.schoolInstance.learnerBYGender?.firstOrNull{it.gender == "Female"}?.gender_percent ?: 0))
        requireView().findViewById<EditText>(R.id.txtTotalClassrooms)
            .setText((DataManager.Factory.schoolInstance?.number_of_classrooms.toSafeString() ).toString())
        requireView().findViewById<EditText>(R.id.txtBusMentorName)
            .setText((DataManager.Factory.schoolInstance.business_mentor_name ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.txtBusMentorPhone)
            .setText((DataManager.Factory.schoolInstance.business_mentor_phone_number ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.txtBusMentorEmail)
            .setText((DataManager.Factory.schoolInstance.business_mentor_email ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.txtEduMentorName)
            .setText((DataManager.Factory.schoolInstance.education_mentor_name ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.txtEduMentorPhone)
            .setText((DataManager.Factory.schoolInstance.education_mentor_phone_number ?: "".toSafeString()  ))
        requireView().findViewById<EditText>(R.id.txtEduMentorEmail)
            .setText((DataManager.Factory.schoolInstance.education_mentor_email ?: "".toSafeString()  ))
        fetchCities()
        fetchProvinces()

    }

    /**
     * Writes form values straight into the shared school object, since `SchoolUpdateInstance` is
     * assigned that same reference, and then starts the save.
     */
    private fun bindAndUpdate(){

        SchoolUpdateInstance = DataManager.Factory.schoolInstance
        SchoolUpdateInstance.name = requireView().findViewById<EditText>(R.id.txtSchoolName).text.toString()
        SchoolUpdateInstance.schoolAddress  = requireView().findViewById<EditText>(R.id.address).text.toString()
        // An empty or non-numeric capacity is stored as null.
        SchoolUpdateInstance.capacity  =  requireView().findViewById<EditText>(R.id.txtTotalCapacity).text.toString().toIntOrNull()
        // A selected placeholder (id 0) becomes null; a real city keeps its id.
        SchoolUpdateInstance.city_id  = if( (requireView().findViewById<Spinner>(R.id.citySpinner).selectedItem as? City)?.id == 0){null} else{(requireView().findViewById<Spinner>(R.id.citySpinner).selectedItem as? City)?.id}
        SchoolUpdateInstance.region_id = if( (requireView().findViewById<Spinner>(R.id.provinceSpinner).selectedItem as? Province)?.id == 0 ){null}else{(requireView().findViewById<Spinner>(R.id.provinceSpinner).selectedItem as? Province)?.id}
        SchoolUpdateInstance?.let { SchoolUpdateInstance?.contract_end_date  = SchoolUpdateInstance?.contract_end_date ?: "" }
        // Dates are shown in the app's display format, so they are converted back with
        // `Utils.formatSysDate` before saving.
        SchoolUpdateInstance?.school_commencement_date  = Utils.formatSysDate(requireView().findViewById<EditText>(R.id.tvCommencementDate).text.toString())
        SchoolUpdateInstance?.ecd_start_date  = Utils.formatSysDate(requireView().findViewById<EditText>(R.id.tvGrowCommencementDate).text.toString())
        SchoolUpdateInstance?.let {SchoolUpdateInstance?.operating_days = SchoolUpdateInstance?.operating_days ?: "" }
        // Runs after the province selection above, so a placeholder choice goes null and then 0;
        // the saved `region_id` is 0 rather than null.
        SchoolUpdateInstance?.let {SchoolUpdateInstance?.region_id = SchoolUpdateInstance?.region_id ?: 0 }
        // Fields the form does not edit get a default when null: empty strings for the end date
        // and operating days, and the text "NULL" for `grow_id`.
        SchoolUpdateInstance?.let {SchoolUpdateInstance?.grow_id = SchoolUpdateInstance?.grow_id ?: "NULL" }
        // Classroom count is stored as the raw text from the field, without numeric parsing,
        // unlike capacity.
        SchoolUpdateInstance?.let {SchoolUpdateInstance?.number_of_classrooms = requireView().findViewById<EditText>(R.id.txtTotalClassrooms).text.toString() ?: "" }

        // save the school profile
        updateSchoolProfile()

    }

    /**
     * Sends the edited school for the current school id. Only a non-null response is taken as
     * success, which confirms the edited object as the shared school.
     */
    private fun updateSchoolProfile(){

        // show loader
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.showloader()

        thread {
            val srv = DataFacade(this.activity).schoolRepository
            // A null response means the save failed; otherwise the edited object becomes the
            // shared school.
            srv.saveSchool(schoolId,SchoolUpdateInstance) { response ->
                if(response == null){
                    activity?.showOfflineConfirmation()
                    return@saveSchool
                }
                // Only reached on success; the shared school is set to the edited object.
                DataManager.Factory.schoolInstance = SchoolUpdateInstance
                // Leaves the screen after a successful save, on the UI thread, as
                // going back pops the fragment.
                val activity = activity
                activity?.runOnUiThread {
                    showSuccessDialog()
                    // The dialog is shown before going back, on the same activity, so the user
                    // still sees the confirmation after this screen closes.
                    activity.onBackPressed()
                }

            }
            dialog?.dismiss()
        }
    }

    /**
     * Builds a title-less confirmation dialog from the `success_message` layout with a fixed
     * message. It can only be closed with its button.
     */
    fun showSuccessDialog() {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.success_message, null)
        // Uses `activity!!`, so this must only be called while the fragment is attached, as
        // `updateSchoolProfile` does from a non-null activity.
        val dialog = Dialog(this.activity!!)
        val btnClose = popupView.findViewById<Button>(R.id.btnClose)
        val tvMessage = popupView.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = "General Information details has been updated successfully"

        btnClose.setOnClickListener {
            dialog.dismiss()
        }
        // Starts from the dialog window's current attributes and asks for full width and height,
        // centered.
        val lp1 = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window?.attributes)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }

        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(popupView)
            // Back presses and outside taps do not dismiss the dialog; only `btnClose` does.
            setCancelable(false)
            window?.attributes = lp1
            // Applied after the attributes above, so the final size is full width with the height
            // wrapped to the content.
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        }

        dialog.show()
    }
}
