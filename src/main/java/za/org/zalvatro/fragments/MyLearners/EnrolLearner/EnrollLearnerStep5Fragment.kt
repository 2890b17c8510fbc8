/*
 * Shows one step of a learner enrolment form: the doctor's name and phone, allergies, a
 * special-need description and a yes/no special-need choice. All of these live in the shared
 * DataManager.learnerInstance. databind copies them into the views once the view exists. On Next,
 * saveState writes the edited values back to that same instance before HomeScreen loads
 * EnrollLearnerStep3Fragment. Keeping the values on the shared instance, not in the fragment, is
 * what lets them survive replacing this page.
 */
package za.org.zalvatro.fragments.MyLearners.EnrolLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataManager

class EnrollLearnerStep5Fragment : Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.enroll_learner_step5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding must run here and not in onCreateView, because requireView() only returns the
        // view once onCreateView has returned it.
        databind()
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
    }

    private fun databind() {
        requireView().findViewById<EditText>(R.id.txtDoctorName).setText(DataManager.learnerInstance.doctors_name)
        requireView().findViewById<EditText>(R.id.txtDoctorPhone).setText(DataManager.learnerInstance.doctors_contact_no)
        requireView().findViewById<EditText>(R.id.txtAllergies).setText(DataManager.learnerInstance.other_allergies)
        requireView().findViewById<EditText>(R.id.txtSpecialDescrip).setText(DataManager.learnerInstance.special_need_description)

        // Both radio buttons are set from the same is_special value, one negated, so exactly one
        // of them is checked. For example, a flag that converts to true checks rd_yes and unchecks
        // rd_no.
        requireView().findViewById<RadioGroup>(R.id.rdSpecialNeed).findViewById<RadioButton>(za.org.zalvatro.giraffe.R.id.rd_no).isChecked = !DataManager.learnerInstance.is_special.toBoolean()
        requireView().findViewById<RadioGroup>(R.id.rdSpecialNeed).findViewById<RadioButton>(za.org.zalvatro.giraffe.R.id.rd_yes).isChecked =DataManager.learnerInstance.is_special.toBoolean()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The click is matched against the giraffe R id, while the listener was attached
            // through the app's R id.
            za.org.zalvatro.giraffe.R.id.btnNext -> {
                // State is saved before loadPage replaces this fragment, so the edits reach
                // learnerInstance while the views can still be read.
                saveState()
                HomeScreen.homeScreen?.loadPage(EnrollLearnerStep3Fragment(),"Learner")
            }
        }
    }

    private fun saveState(){
        DataManager.learnerInstance.doctors_name = requireView().findViewById<EditText>(R.id.txtDoctorName).text.toString()
        //set a cleaned phone number
        DataManager.learnerInstance.doctors_contact_no = requireView().findViewById<EditText>(R.id.txtDoctorPhone).text.toString().trim()
        DataManager.learnerInstance.other_allergies = requireView().findViewById<EditText>(R.id.txtAllergies).text.toString()
        DataManager.learnerInstance.special_need_description = requireView().findViewById<EditText>(R.id.txtSpecialDescrip).text.toString()
        // If no button is checked, checkedRadioButtonId is -1, so the comparison is false and
        // is_special gets false's integer conversion.
        DataManager.learnerInstance.is_special = (requireView().findViewById<RadioGroup>(R.id.rdSpecialNeed).checkedRadioButtonId == za.org.zalvatro.giraffe.R.id.rd_yes).toInt()

    }


}
