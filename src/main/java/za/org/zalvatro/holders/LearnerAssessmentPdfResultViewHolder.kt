/*
 * Renders one development area as a titled block with its own nested list of answers. bind takes
 * the area's responses, sets the heading, and gives the inner RecyclerView an adapter whose rows
 * use LearnerAssessmentAnswerViewHolder with the asset_screen_row_pdf layout.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentResponse

class LearnerAssessmentPdfResultViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<List<AssessmentResponse>> {
    private  val rv: RecyclerView =itemView.findViewById(R.id.rvResultPdf)
    private var title: TextView = itemView.findViewById(R.id.tv_development_area_pdf_row)

    override fun bind(data: List<AssessmentResponse>) {

         // The heading comes from the first response, so every response in the list should belong
         // to the same development area.
         title.text  = data?.get(0)?.development_area_name


        // A new adapter is built on each bind, so a recycled block shows only the current list;
        // taps on inner rows are ignored.
        rv?.adapter =  object : RecyclerViewAdapter<AssessmentResponse>(data) {


            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerAssessmentAnswerViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentResponse): Int {
                return R.layout.asset_screen_row_pdf
            }

            override fun onItemClick(position: Int, view: View, obj: AssessmentResponse) {

            }
        }
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }
}
