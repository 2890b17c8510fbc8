package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.giraffe.R

class LearnerAssessmentAnswerViewHolder(itemView : View)
    : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<AssessmentResponse>
{

    private val textView1: TextView = itemView.findViewById(R.id.tv_question)
    private val textView2: TextView = itemView.findViewById(R.id.tv_score)

    override fun bind(data: AssessmentResponse)
    {
        textView1.text = data.question_text
        // An empty response shows "-" so the answer column is never blank.
        textView2.text = if (data.response.isEmpty()) "-" else data.response


    }

    /**
     * Answers are read-only, so clicks are not handled.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {

    }
}
