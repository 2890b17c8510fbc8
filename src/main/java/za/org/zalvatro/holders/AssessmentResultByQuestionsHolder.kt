/*
 * Binds one question's assessment summary into a list row as the question text and its total
 * percentage; rows get no click handling.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentQuestionSummary
import za.org.zalvatro.giraffe.R

class AssessmentResultByQuestionsHolder(itemView : View)
    : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<AssessmentQuestionSummary>
{

    private val tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
    private val tvScore: TextView = itemView.findViewById(R.id.tv_score)

    override fun bind(data: AssessmentQuestionSummary)
    {
        tvQuestion.text = data.question_text
        // The value is shown as it is with a percent sign added, so 75 displays as "75%" with no
        // rounding done here.
        tvScore.text = "${data.total_percentage}%"

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {

    }
}
