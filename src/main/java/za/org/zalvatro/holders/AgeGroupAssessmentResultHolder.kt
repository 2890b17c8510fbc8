/*
 * Fills an assessment-result row with an area name and a No, Developing or Yes verdict derived
 * from its percentage, and reports taps on the view label as clicks on this row.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.giraffe.R

class AgeGroupAssessmentResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <AssessmentAreaSummary> {
    private val tvDevelopmentArea: TextView = itemView.findViewById(R.id.tv_development_area);
    private val tvScore: TextView = itemView.findViewById(za.org.zalvatro.R.id.tv_score);
    private val tvView: TextView = itemView.findViewById(za.org.zalvatro.R.id.tvView);

    override fun bind(data: AssessmentAreaSummary){
        tvDevelopmentArea.text = data.development_area_name;
        // An area named competencies in any letter case gets a blank score. Otherwise a percentage
        // below 30 is No, 30 up to but not including 90 is Developing, and 90 or more is Yes. So
        // 29 gives No, both 30 and 89 give Developing, and 90 gives Yes.
        tvScore.text = if (data.development_area_name.lowercase(Locale.getDefault()) == "competencies") {""} else {if (data.total_percentage < 30) {"No"} else if (data.total_percentage>=30 && data.total_percentage < 90) {"Developing"} else {"Yes"}}
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        tvView.setOnClickListener {
            itemClickListener.onItemClick(adapterPosition, it)
        }
    }
}
