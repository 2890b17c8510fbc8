/*
 * Shows one development area's name and total percentage in a list row. Taps on the view label go
 * to the item click listener with the row's adapter position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.giraffe.R

class TeacherAssessmentResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentAreaSummary> {

    private val tvDevelopmentArea: TextView = itemView.findViewById(R.id.tv_development_area)
    private val tvScore: TextView = itemView.findViewById(R.id.tv_score)
    private val tvView: TextView = itemView.findViewById(R.id.tvView)

    override fun bind(data: AssessmentAreaSummary) {
        tvDevelopmentArea.text = data?.development_area_name
        // The percentage is printed in its own string form with "%" appended and no rounding.
        tvScore.text = data?.total_percentage.toString() +"%"

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

        tvView.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it) }

    }

}
