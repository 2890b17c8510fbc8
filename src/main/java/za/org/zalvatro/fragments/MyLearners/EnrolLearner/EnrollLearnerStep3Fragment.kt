/*
 * Collects the age group, class and enrolled fee for a learner being enrolled, writes them to the
 * shared DataManager.learnerInstance, and opens EnrollLearnerStep4Fragment through
 * HomeScreen.homeScreen. When the view is created, both spinners are filled from DataManager lists
 * with a prompt entry at position 0. A selection is then restored from the learner's stored age
 * group and class or, for the age group, derived from the year of birth. Spinner listeners keep
 * learnerInstance and the fee field in step with each later choice. Next rejects the prompt in
 * either spinner, and a fee above the group's fee must first be confirmed in a dialog.
 */
package za.org.zalvatro.fragments.MyLearners.EnrolLearner

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.util.Calendar
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.setReadOnly
import za.org.zalvatro.common.toDate
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ClassInfo

class EnrollLearnerStep3Fragment : Fragment(),
    View.OnClickListener {
    /**
     * Inflated layout kept from onCreateView; the other methods reach views through requireView
     * instead.
     */
    private var root: View? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.enrol_learner_step3, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    view.windowToken, 0 )

        // Adapters and restored selections are set here, before setOnItemSelectedListeners
        // attaches the listeners.
        databind()

        (requireView().findViewById(R.id.btnBack) as Button).setOnClickListener(this)
        (requireView().findViewById(R.id.btnNext) as Button).setOnClickListener(this)
        setOnItemSelectedListeners()

        // back button
        (requireView().findViewById(R.id.header_back) as ImageButton).setOnClickListener(this)
    }

    /**
     * Fills the age group spinner, then the class spinner; both call requireView, so this can only
     * run once the view exists.
     */
    private fun databind() {
        fetchAgeGroups()
        fetchClasses()
    }

    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            // Both back buttons leave through the activity's back handling, leaving
            // learnerInstance as the listeners last set it.
            za.org.zalvatro.giraffe.R.id.btnBack, R.id.header_back -> {
                this.activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                // validate the age groups
                val age_group_spinner = requireView().findViewById(R.id.spinner_assign_age_group) as Spinner
                // Position 0 is the prompt entry added by fetchAgeGroups, so it counts as no
                // choice.
                if (age_group_spinner.selectedItemPosition == 0) {
                    Toast.makeText(activity,  getString(R.string.please_select_age_group), Toast.LENGTH_SHORT).show()
                    return
                }

                // validate the class
                val class_spinner = requireView().findViewById(R.id.spinner_assign_class) as Spinner
                if (class_spinner.selectedItemPosition == 0) {
                    Toast.makeText(activity,  getString(R.string.please_select_class), Toast.LENGTH_SHORT).show()
                    return
                }

                // check if the fee is larger that aggroup fee need to show popup
                val fee = (requireView().findViewById(R.id.feetext) as EditText).text.toString().ifEmpty { "0" }.toInt()

                // The fee was read with an empty field taken as 0, so a blank field never opens
                // the warning.
                val age_group = age_group_spinner.selectedItem as AgeGroupInfo
                // A typed fee of 150 against a group fee of 100 opens the warning dialog instead
                // of moving on; 100 or less goes straight to saving.
                if (fee > age_group.fees) {
                    showWarningDialog()
                } else {
                    // Values reach the shared learnerInstance only after both spinner checks and
                    // the fee check pass.
                    DataManager.learnerInstance.age_group_info = age_group_spinner.selectedItem as AgeGroupInfo
                    DataManager.learnerInstance.class_info = class_spinner.selectedItem as ClassInfo
                    DataManager.learnerInstance.enrolled_fees = fee
                    // Navigation happens only when HomeScreen.homeScreen is set; otherwise the
                    // values are stored and this screen stays.
                    val mainActivity = HomeScreen.homeScreen
                    if (mainActivity != null)
                    mainActivity.loadPage(
                        EnrollLearnerStep4Fragment(), "Learner");
                }
            }
        }
    }

    /**
     * Each listener mirrors its spinner into learnerInstance, so the stored values follow every
     * selection, not just the one confirmed by Next.
     */
    private fun setOnItemSelectedListeners() {
        (requireView().findViewById(R.id.spinner_assign_age_group) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Choosing the prompt clears the stored group, empties the fee and makes it
                // read-only, so no fee can be typed without a group.
                if (position == 0) {
                    DataManager.learnerInstance.age_group_info = null
                    (requireView().findViewById(R.id.feetext) as EditText).setText("")
                    (requireView().findViewById(R.id.feetext) as EditText).setReadOnly(true, 0)
                } else {
                    // A newly chosen group is stored with its own fee, and a missing fee shows as 0.
                    // Reselecting the stored group keeps the fee entered earlier.
                    val selected = parent?.selectedItem as AgeGroupInfo
                    // Compared with equals, so the restored selection from fetchAgeGroups matches
                    // the stored group and does not overwrite a fee the learner already had.
                    if (selected != DataManager.learnerInstance.age_group_info) {
                        DataManager.learnerInstance.age_group_info = selected
                        DataManager.learnerInstance.enrolled_fees = selected.fees ?: 0
                    }
                    (requireView().findViewById(R.id.feetext) as EditText).setText(
                        DataManager.learnerInstance.enrolled_fees.toString()
                    )
                    (requireView().findViewById(R.id.feetext) as EditText).setReadOnly(false, 2)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        (requireView().findViewById(R.id.spinner_assign_class) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the class prompt added by fetchClasses and clears the stored
                // class.
                if (position == 0) {
                    DataManager.learnerInstance.class_info = null
                } else {
                    DataManager.learnerInstance.class_info = parent?.selectedItem as ClassInfo
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    private fun fetchAgeGroups() {
        // Works on a copy, so the prompt added at index 0 stays out of
        // DataManager.ageGroupInfoList; spinner positions are one above positions in that list.
        val agelist = DataManager.ageGroupInfoList.toMutableList()
        agelist.add(0, AgeGroupInfo(0).apply { label = resources.getString(R.string.assing_age_group)})
        val agegroupDataAdapter = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item, // note layout resource id
            agelist
        )
        agegroupDataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        (requireView().findViewById(R.id.spinner_assign_age_group) as Spinner).adapter = agegroupDataAdapter

        // set the existing data
        if (DataManager.learnerInstance.age_group_info != null) {
            // set age group
            var agegroup: AgeGroupInfo? = agelist.firstOrNull { it == DataManager.learnerInstance.age_group_info }
            // The stored age group is looked up directly. Only when it is not in the list is the
            // selection re-derived from the learner's current age.
            val age = this.calcLearnerAge()
            // search from the last age group backwards
            if (agegroup == null) for (item in agelist.asReversed()) {
                // Age 5 matches a group with minAge 4 and maxAge 5 but not one with minAge 5,
                // because minAge is tested against age minus 1; the reversed loop keeps the last
                // match in list order.
                if (item.minAge <= age - 1 && item.maxAge >= age) {
                    agegroup = item
                    break
                }
            }
            // When no group matched, agegroup is null, indx is -1 and the spinner stays on the
            // prompt.
            val indx = agelist.indexOfFirst {
                it == agegroup
            }
            if (indx >= 0) (requireView().findViewById(R.id.spinner_assign_age_group) as Spinner).setSelection(indx, false)
        } else if (DataManager.learnerInstance.date_of_birth.isNotEmpty()) {
            // With no stored group but a date of birth, the group is derived from the age alone
            // and its fee is also written to the fee field.
            var agegroup: AgeGroupInfo? = null
            val age = this.calcLearnerAge()
            // search from the last age group backwards
            for (item in agelist.asReversed()) {
                if (item.minAge <= age - 1 && item.maxAge >= age) {
                    agegroup = item
                    break
                }
            }
            val indx = agelist.indexOfFirst {
                it == agegroup
            }
            if (indx >= 0) {
                (requireView().findViewById(R.id.spinner_assign_age_group) as Spinner).setSelection(
                    indx,
                    false
                )
                (requireView().findViewById(R.id.feetext) as EditText).setText(agelist[indx].fees.toString())
            }
        }
    }

    private fun fetchClasses() {
        val classdatalist = DataManager.classInfoList.toMutableList()
        // The class prompt has id "0" and sits at index 0, so the onClick check for position 0
        // rejects it.
        classdatalist.add(0, ClassInfo("0").apply { name = resources.getString(R.string.assign_class) })
        val aa = ArrayAdapter(
            activity!!,
            R.layout.custom_spinner_item, // note layout resource id
            classdatalist
        )
        aa.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        (requireView().findViewById(R.id.spinner_assign_class) as Spinner).adapter = aa

        // set the existing data
        if (DataManager.learnerInstance.class_info != null) {
            var schoolgrade: ClassInfo? = null
            for (item in classdatalist) {
                // Classes are matched by id rather than equality, so a stored ClassInfo whose
                // other fields differ still selects the list entry with the same id.
                if (item.id == DataManager.learnerInstance.class_info?.id) {
                    schoolgrade = item
                    break
                }
            }

            // Converts the matched entry to its spinner position; with no match the index is -1
            // and the selection is left at the prompt.
            val indx = classdatalist.indexOfFirst {
                it == schoolgrade
            }
            if (indx >= 0) (requireView().findViewById(R.id.spinner_assign_class) as Spinner).setSelection(indx, false)
        }
    }

    /**
     * Counts only calendar years, subtracting the birth year from the current year and ignoring
     * month and day, so someone born three calendar years ago gets 3 even before this year's
     * birthday. A birth in the current year gives 1, not 0, which lets the minAge test against age
     * minus 1 still match a group with minAge 0.
     */
    private fun calcLearnerAge(): Int {
        val today = Calendar.getInstance()

        val birthDate = DataManager.learnerInstance.date_of_birth.toDate()
        var age = today[Calendar.YEAR] - birthDate[Calendar.YEAR]
        // if the age is zero, return 1
        if (age == 0) {
            return 1
        }

        return age
    }

    /**
     * Builds the over-fee confirmation from fragment_learner_fee_warning. Its Back only closes it;
     * its Next saves and moves on like the normal Next path.
     */
    private fun showWarningDialog() {
        val inflater =
            this.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.fragment_learner_fee_warning, null)

        val dialog = Dialog(activity!!)
        val btnBack = popupView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnBack)
        val btnNext = popupView.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnNext)

        btnBack.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })

        btnNext.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()

                // The values are read again from the spinners and the fee field at confirm time,
                // the same three that onClick stores when the fee is within the group fee.
                DataManager.learnerInstance.age_group_info = (requireView().findViewById(R.id.spinner_assign_age_group) as Spinner).selectedItem as AgeGroupInfo
                DataManager.learnerInstance.class_info = (requireView().findViewById(R.id.spinner_assign_class) as Spinner).selectedItem as ClassInfo
                DataManager.learnerInstance.enrolled_fees = (requireView().findViewById(R.id.feetext) as EditText).text.toString().ifEmpty { "0" }.toInt()
                val mainActivity = HomeScreen.homeScreen
                if (mainActivity != null)
                    mainActivity.loadPage(
                        EnrollLearnerStep4Fragment(), "Learner");
            }
        })

        // Starts from a copy of the dialog window's current attributes, then asks for full size
        // and centred placement.
        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window?.attributes)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            gravity = android.view.Gravity.CENTER
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(popupView)
        // Not cancelable, so the back key and outside taps do not dismiss it; only its two buttons
        // do.
        dialog.setCancelable(false)

        // setLayout runs after the attributes are applied, so the final height is wrap content
        // while the width stays full.
        dialog.window?.attributes = lp
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show()
    }
}
