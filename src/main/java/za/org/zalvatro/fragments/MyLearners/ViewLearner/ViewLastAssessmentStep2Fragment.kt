/*
 * Shows one learner's assessment responses for a single development area. The responses, learner
 * id and area name come from the fragment arguments. The learner, age group and class are looked
 * up in the cached lists on DataManager.Factory. The header fields are filled in, and the
 * responses are listed in a RecyclerView. The back button hands control to the activity's back
 * handling.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.holders.LearnerAssessmentAnswerViewHolder

class ViewLastAssessmentStep2Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_results_step4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears the note text and hides the divider line, so that only the results are shown.
        requireView().findViewById<TextView>(R.id.tv_note).text = ""
        requireView().findViewById<View>(R.id.view_line).visibility = View.GONE

        // The click listener is set only after the data is bound. databind needs the created view
        // through requireView, so it can't run earlier.
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            else -> {
            }
        }
    }

    private fun databind() {
        // The argument must hold the responses array. If it is absent, the null result fails the
        // cast to List on the next line.
        val arrayOfParcelable = arguments?.getParcelableArray("learner_assessment_responses_by_area")
        val data = arrayOfParcelable?.toMutableList() as List<AssessmentResponse>
        val learner =
                DataManager.Factory.learnerSearchResults.find {
                    it.id == arguments?.getString("learner_id")
                }

        val ageGroup = DataManager.Factory.ageGroupInfoList.find {
            it.id == learner?.age_group_id
        }

        val classInfo = DataManager.Factory.classInfoList.find {
            it.id == learner?.class_id
        }

        // Uses the date of the last response, so the list must not be empty and that entry's
        // created_at must not be null.
        requireView().findViewById<TextView>(R.id.tv_date).text =
                Utils.formatAppDate(data.last().created_at!!)

        requireView().findViewById<TextView>(R.id.tv_age_group).text = ageGroup?.label
        requireView().findViewById<TextView>(R.id.tv_class).text = classInfo?.name
        requireView().findViewById<TextView>(R.id.tv_learner_name).text =
                "${learner?.first_name} ${learner?.last_name}"

        requireView().findViewById<TextView>(R.id.tv_development_area).text =
            arguments?.getString("filter_area_name")

        // Every row uses the same layout and holder, and row taps do nothing.
        val adapter = object : RecyclerViewAdapter<AssessmentResponse>(data) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerAssessmentAnswerViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentResponse): Int {
                return R.layout.assest_learner_screen_25_row
            }

            override fun onItemClick(position: Int, view: View, obj: AssessmentResponse) {
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvResult).adapter = adapter
    }
}
