/*
 * Shows a per-learner progress report built from the LearnerAssessmentProgress passed in the
 * arguments under "assessment_progress". After the view is created, databind fills the header with
 * the age group label, an optional class name and today's date, then attaches an anonymous
 * RecyclerViewAdapter over the learners. The adapter tints each row's progress bar with the colour
 * resource id passed as "color_code". It also keeps the total-questions text colour captured when
 * a holder is created, so binding can switch rows between black and that colour. The Back button
 * hands navigation to the hosting activity.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerAssessment
import za.org.zalvatro.data.models.LearnerAssessmentProgress
import za.org.zalvatro.holders.AssessLearnerProgressViewHolder

class ViewAssessmentProgressStep3Fragment : Fragment(),View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_progress_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    private fun databind() {
        // The !! makes a missing "assessment_progress" argument throw before anything is bound.
        val assessmentResults =arguments?.getParcelable<LearnerAssessmentProgress>("assessment_progress") !!

        // Both lookups yield null when no entry has a matching id; a null age group then sets a
        // null, empty title.
        val filterAgeGroup = DataManager.ageGroupInfoList.firstOrNull { it.id == assessmentResults.age_group_id }
        val filterClass = DataManager.classInfoList.firstOrNull { it.id == assessmentResults.class_id }
        // Rows are listed alphabetically by learner_name.
        val learner = assessmentResults.learners_filtered.sortedBy { it.learner_name }
        requireView().findViewById<TextView>(R.id.tv_title).text = filterAgeGroup?.label
        // The class name is appended after a separator, so label "A" with class "B" shows "A ::
        // B"; without a class only the label remains.
        if (filterClass != null) {
            requireView().findViewById<TextView>(R.id.tv_title).text = requireView().findViewById<TextView>(R.id.tv_title).text.toString() + " :: " + filterClass.name
        }
        requireView().findViewById<TextView>(R.id.tv_report_date).text = getString(R.string.assessment_progress_as_of,Utils.today())
        val rvList=requireView().findViewById<RecyclerView>(R.id.rvList)
        object : RecyclerViewAdapter<LearnerAssessment>(learner) {
            // Shared by every row and overwritten each time a holder is created, it holds the
            // colour of a freshly inflated row before binding changes it.
            private var defaultTotalColor: ColorStateList? = null

            // Row taps are deliberately ignored.
            override fun onItemClick(position: Int, view: View, obj: LearnerAssessment) {
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                // Tint the progress layer of the bar with the colour passed in the arguments
                (view.findViewById<ProgressBar>(R.id.pb_total_questions)?.progressDrawable as LayerDrawable).getDrawable(2).setColorFilter(ContextCompat.getColor(activity!!, arguments?.getInt("color_code")!!), PorterDuff.Mode.SRC_IN)
                // Captured before any binding sets black, so it can later restore the inflated
                // colour.
                defaultTotalColor = view.findViewById<TextView>(R.id.tv_total_questions)?.textColors
                return AssessLearnerProgressViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: LearnerAssessment): Int {
                return R.layout.assest_learner_screen_24_row
            }

            // Holders are recycled, so both branches are needed: without the else, a row first
            // bound for a learner with no attempts would stay black when reused for one with
            // attempts.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // Indexes the same sorted list given to the adapter, so positions line up with the
                // displayed rows.
                if (learner!![position].total_attempted == 0) {
                    holder.itemView.findViewById<TextView>(R.id.tv_total_questions).setTextColor(ContextCompat.getColor(activity!!, R.color.black_color))
                } else {
                    defaultTotalColor?.let { holder.itemView.findViewById<TextView>(R.id.tv_total_questions).setTextColor(it) }
                }
            }


        }.let { rvList.adapter = it }
    }
}
