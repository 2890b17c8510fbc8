/*
 * Shows one AssessmentResponse per row of a RecyclerViewAdapter list. The holder looks up its two
 * text views once, when it is created, and bind only copies the question text and the response
 * into them.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.giraffe.R

class TeacherAssessmentAnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentResponse> {

    /**
     * Both ids must exist in the row layout. If either is missing, findViewById gives null and
     * creating the holder throws.
     */
    private val tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
    private val tvQuestionAnswer: TextView = itemView.findViewById(R.id.tv_question_answer)

    /**
     * Question and response are shown exactly as received.
     */
    override fun bind(data: AssessmentResponse) {
        tvQuestion.text = data?.question_text
        tvQuestionAnswer.text = data?.response

    }

    /**
     * This row does not react to taps.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }

}
