/*
 * Binds one learner's assessment summary into a list row, showing the learner's name and a
 * three-level verdict taken from their total percentage. The adapter calls bind for each position
 * and setOnItemClickListener to connect the row to its click handler.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentResponseSummary
import za.org.zalvatro.giraffe.R

class AssessmentResultByLearnersHolder(itemView : View)
    : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<AssessmentResponseSummary>
{

    private val tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
    private val tvScore: TextView = itemView.findViewById(R.id.tv_score)

    override fun bind(data: AssessmentResponseSummary)
    {
        tvQuestion.text = data.learner_name
        // Bands: below 30 is "No", 30 up to but not including 90 is "Developing", and 90 or more
        // is "Yes", so 45 shows "Developing".
        tvScore.text = if (data.total_percentage < 30) "No" else if (data.total_percentage >= 30 && data.total_percentage < 90) "Developing"  else "Yes"

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {
        // Only the name is clickable.
        this.tvQuestion.setOnClickListener{ itemClickListener.onItemClick(adapterPosition, it)}
    }
}
