/*
 * Shows a learner's assessment progress as a name, an update date, an attempted-over-total count
 * and a percentage bar, and rows take no clicks.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.LearnerAssessment
import za.org.zalvatro.giraffe.R

class AssessLearnerProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <LearnerAssessment> {
    private val tvLearnerName: TextView = itemView.findViewById(R.id.tv_learner_name);
    private val tvAssessmentDate: TextView = itemView.findViewById(R.id.tv_assessment_date);
    private val tvTotalQuestions: TextView = itemView.findViewById(za.org.zalvatro.R.id.tv_total_questions);
    private val progressBar: ProgressBar = itemView.findViewById(za.org.zalvatro.R.id.pb_total_questions);

    override fun bind(data: LearnerAssessment){
        tvLearnerName.text = data.learner_name;
        // created_at must be non-null, or !! throws. This holds even for assessments that end up
        // showing Not started.
        tvAssessmentDate.text = "Last updated on ${Utils.formatAppDate(data.created_at!!)}"
        tvTotalQuestions.text = "${data.total_attempted}/${data.total_questions} completed";
        if (data.total_attempted == 0){
            progressBar.progress = 0;
            // This overwrites the date text set above, so it must stay after that line.
            tvAssessmentDate.text = "Not started"
        }
        else
            progressBar.progress = ((data.total_attempted.toFloat()/data.total_questions) * 100).toInt();
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }
}
