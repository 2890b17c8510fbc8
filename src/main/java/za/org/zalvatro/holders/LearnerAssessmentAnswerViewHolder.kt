/*
 * Binds one learner's answer to an assessment question into a row of question text and response;
 * rows get no click handling. It is also the item holder for the nested list in
 * LearnerAssessmentPdfResultViewHolder.
 */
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

    private val tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
    private val tvScore: TextView = itemView.findViewById(R.id.tv_score)

    override fun bind(data: AssessmentResponse)
    {
        tvQuestion.text = data.question_text
        // An empty response shows "-", so the score column never looks blank.
        tvScore.text = if (data.response.isEmpty()) "-" else data.response


    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {

    }
}
