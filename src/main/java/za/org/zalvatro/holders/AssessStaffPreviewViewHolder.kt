/*
 * Shows one assessment question's text in a preview list and forwards taps on it with the row's
 * position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.giraffe.R

class AssessStaffPreviewViewHolder (itemView: View): RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<AssessmentQuestion> {
    private val tvQuestion: TextView = itemView.findViewById(R.id.tv_question);

    override fun bind(data: AssessmentQuestion) {
        tvQuestion.text = data.question_text;
    }

    /**
     * Clicks are taken on the question text only.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        tvQuestion.setOnClickListener {
            // adapterPosition is read when the tap happens, so the reported position reflects
            // later inserts or removals above this row.
            itemClickListener.onItemClick(adapterPosition, it)
        }
    }

}
