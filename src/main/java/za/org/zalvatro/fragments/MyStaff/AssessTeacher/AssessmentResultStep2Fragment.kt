/*
 * Shows one teacher's assessment summary for one development area, built from the fragment's
 * arguments and a staff lookup in DataManager.staffSearchResults. onViewCreated fills the views
 * and the response list first, then routes the submit button to onClick. The "read_only" argument
 * changes the button label to the back string, and both branches of onClick end in onBackPressed.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.holders.TeacherAssessmentAnswerViewHolder

class AssessmentResultStep2Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.assessment_result_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind calls requireView, so it can only run once onCreateView has returned the
        // inflated layout, which holds by the time onViewCreated runs.
        databind()
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
    }

    private fun databind() {

        // getBoolean returns false when the key is absent, and the `== true` check also covers
        // null arguments, so only an explicit true counts as read-only.
        if(arguments?.getBoolean("read_only") == true) {
            requireView().findViewById<EditText>(R.id.txtComments).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvComments).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnSubmit).text = getString(R.string.back)
        }

        requireView().findViewById<EditText>(R.id.txtComments).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvComments).visibility = View.GONE

        // The "staff_assessment_responses_by_area" array is required: if it or the arguments are
        // missing, the null cannot be cast to List and this line throws. The elements are assumed
        // to be AssessmentResponse without a check.
        val staffAnswers = (arguments?.getParcelableArray("staff_assessment_responses_by_area")?.toMutableList() as List<AssessmentResponse>)

        // The staff member must be in DataManager's latest search results; when no id equals
        // "staff_id", firstOrNull yields null.
        val teacher = DataManager.staffSearchResults.firstOrNull { staff -> staff.id == arguments?.getString("staff_id") }
        requireView().findViewById<TextView>(R.id.tvTeacherName).text = "${teacher?.first_name} ${teacher?.last_name}"


        // The date comes from Utils.today(), so it is the day of viewing and not a date carried in
        // the arguments.
        requireView().findViewById<TextView>(R.id.tv_assessment_date).text = Utils.today()
        requireView().findViewById<TextView>(R.id.tv_development_area).text =  arguments?.getString("filter_area_name")
        requireView().findViewById<TextView>(R.id.tvComments).text = arguments?.getString("assessment_area_comment")
        // Both comment views receive the same "assessment_area_comment" text, so whichever view is
        // visible shows it.
        requireView().findViewById<EditText>(R.id.txtComments).setText(arguments?.getString("assessment_area_comment"))

        // Rows are display-only: each response uses a TeacherAssessmentAnswerViewHolder, and item
        // clicks are ignored.
        val adapter = object : RecyclerViewAdapter<AssessmentResponse>(staffAnswers){

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = TeacherAssessmentAnswerViewHolder(view)
            override fun getLayoutId(position: Int, obj: AssessmentResponse): Int = R.layout.run_teacher_assessment_list_item3
            override fun onItemClick(position: Int, view: View, obj: AssessmentResponse) {
            }

        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvList)
        recyclerView.adapter = adapter

    }

    override fun onClick(v: View?) {
        if (v?.id == za.org.zalvatro.giraffe.R.id.btnSubmit) {
            // In read-only mode nothing is saved and the screen only goes back.
            if(arguments?.getBoolean("read_only") == true) {
                activity?.onBackPressed()
            } else {
                saveAssessmentSummary()
            }
        }
    }

    private fun saveAssessmentSummary() {
        activity?.onBackPressed()
    }
}
