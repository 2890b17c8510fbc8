/*
 * Shows the questions passed as "assessment_questions" in a list with a position counter on each
 * row and one extra footer row at the end. Clicking the footer goes back, while question rows
 * ignore clicks. btnDone is hidden when the caller set the "from_teacher" flag, and the header
 * shows the area name taken from the first question.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.holders.AssessStaffPreviewViewHolder
import za.org.zalvatro.holders.AssessStaffPreviewViewHolderFooter

class QuestionsListFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.questions_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments?.getString("flag") == "from_teacher")
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            requireView().findViewById<Button>(R.id.btnDone).visibility = View.INVISIBLE
        else
            requireView().findViewById<Button>(R.id.btnDone).visibility = View.VISIBLE

        databind()
    }

    private fun databind() {

        // The cast fails when "assessment_questions" is missing, so this key is required.
        val questions = (arguments?.getParcelableArray("assessment_questions")?.toMutableList() as List<AssessmentQuestion>)

        requireView().findViewById<TextView>(R.id.tv_screen_nav).text = getString(R.string.assess_teacher)

        val adapter = object : RecyclerViewAdapter<AssessmentQuestion>(questions) {

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                // The footer is recognised by the layout id that getItemViewType returns for the
                // extra position.
                if (viewType == R.layout.assessment_list_item_footer) {
                    return AssessStaffPreviewViewHolderFooter(view)
                }
                return AssessStaffPreviewViewHolder(view)
            }

            // One extra row at the end for the footer
            override fun getItemCount(): Int {
                return super.getItemCount() + 1
            }

            override fun getItemViewType(position: Int): Int {
                // Position questions.size is the extra row: with 5 questions, rows 0–4 are
                // questions and row 5 is the footer.
                if (position == questions.size) {
                    return R.layout.assessment_list_item_footer
                }
                return super.getItemViewType(position)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if (position < questions.size) {
                    // The counter is 1-based: position 0 of 5 questions reads "1/5".
                    holder.itemView.findViewById<TextView>(za.org.zalvatro.giraffe.R.id.tv_question_counter).text = "${position + 1}/${questions.size}"
                }
                // The footer has no question behind it, so the base binding, which works on
                // question items, is skipped. Instead the holder gets this adapter as its click
                // listener, and the two-argument onItemClick handles the click.
                if (position == questions.size) (holder as Binder<*>).setOnItemClickListener(this)
                else super.onBindViewHolder(holder, position)
            }

            // Reached only from the footer row, which the previous binding wires to this adapter.
            override fun onItemClick(position: Int, view: View) {
                activity?.onBackPressed()
            }

            override fun onItemClick(position: Int, view: View, obj: AssessmentQuestion) {

            }

            override fun getLayoutId(position: Int, obj: AssessmentQuestion): Int {
                return R.layout.staff_assessment_list_item
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rv_questions_list).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }

        // first() throws on an empty list. DevelopmentalAreasFragment opens this screen only when
        // questions.any() is true.
        requireView().findViewById<TextView>(R.id.tv_development_area).text = questions.first().development_area_name
    }
}
