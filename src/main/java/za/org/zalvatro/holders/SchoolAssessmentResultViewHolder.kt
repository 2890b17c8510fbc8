/*
 * Shows an age group's assessment summary as its name plus a three-level verdict derived from the
 * total percentage. Taps on the view label go to the item click listener with the row's adapter
 * position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentAgeGroupSummary
import za.org.zalvatro.giraffe.R

class SchoolAssessmentResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentAgeGroupSummary> {

    private val tvDevelopmentArea: TextView = itemView.findViewById(R.id.tv_development_area)
    private val tvScore: TextView = itemView.findViewById(R.id.tv_score)
    private val tvView: TextView = itemView.findViewById(R.id.tvView)

    override fun bind(data: AssessmentAgeGroupSummary) {
        tvDevelopmentArea.text = data?.age_group_name
        // Bands: below 30 gives "No", 30 up to but not including 90 gives "Developing", and 90 or
        // more gives "Yes". For example, 29 gives No, 75 gives Developing and 90 gives Yes.
        tvScore.text =  if (data.total_percentage < 30) {
            "No"
        } else if (data.total_percentage >= 30 &&data.total_percentage < 90) {
            "Developing"
        } else  "Yes"




    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

        tvView.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }

    }

}
