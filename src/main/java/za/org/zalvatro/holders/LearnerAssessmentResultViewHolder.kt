/*
 * Binds one development-area row of a learner's assessment results. It turns the area's total
 * percentage into a three-level rating and passes taps on the view link to the listener with the
 * row's adapter position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.giraffe.R

class LearnerAssessmentResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<AssessmentAreaSummary>  {
    private val tvDevelopmentArea: TextView = itemView.findViewById(R.id.tv_development_area)
    private val tvScore: TextView = itemView.findViewById(R.id.tv_score)
    private val tvView: TextView = itemView.findViewById(R.id.tvView)


    override fun bind(data: AssessmentAreaSummary) {

        tvDevelopmentArea.text = data.development_area_name
        // The name is compared in lower case, so the competencies area in any capitalisation gets
        // a blank score instead of a rating.
        if(data.development_area_name.toLowerCase() == "competencies") {
            tvScore.text = ""
        }
        else{
            // Below 30 shows No, 30 up to but not including 90 shows Developing, and 90 or more
            // shows Yes; for example 89 gives Developing and 90 gives Yes.
            tvScore.text = if (data.total_percentage < 30) {
                "No"
            } else if (data.total_percentage >= 30 && data.total_percentage < 90) {
                "Developing"
            } else {
                "Yes"
            }
        }


    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        tvView.setOnClickListener {
            it -> itemClickListener.onItemClick(adapterPosition, it)
        }

    }
}
