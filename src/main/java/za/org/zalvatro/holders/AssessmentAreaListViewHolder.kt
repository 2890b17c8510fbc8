/*
 * Shows one assessment area as a button labelled with the area name, and tapping the button
 * reports the row as clicked.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentArea

class AssessmentAreaListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <AssessmentArea> {
    private val buttonView: Button = itemView.findViewById(R.id.btn_development_area);

    override fun bind(data: AssessmentArea){
        // Only the name is shown. The button's click handler is set separately and does not depend
        // on the bound area.
        buttonView.text = data.development_area_name;
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // A tap sends this row's current position and the button.
        buttonView.setOnClickListener {
            itemClickListener.onItemClick(adapterPosition, it)
        }
    }
}
