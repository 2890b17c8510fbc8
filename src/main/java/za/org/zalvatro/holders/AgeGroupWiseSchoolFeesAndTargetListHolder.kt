/*
 * Shows one age group's collected and targeted school fees as rand amounts, and the row takes no
 * clicks.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.ActualSchoolFees
import za.org.zalvatro.giraffe.R

class AgeGroupWiseSchoolFeesAndTargetListHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <ActualSchoolFees> {
    private val tvAgeGroup: TextView = itemView.findViewById(R.id.tv_age_group);
    private val tvCollectedFees: TextView = itemView.findViewById(za.org.zalvatro.R.id.tv_collected_fees);
    private val tvTargetedFees: TextView = itemView.findViewById(za.org.zalvatro.R.id.tv_Targeted_Fees);

    override fun bind(data: ActualSchoolFees){
        tvAgeGroup.text = data.age_group;
        // A null amount shows as R0 rather than Rnull. Otherwise the value's own string form
        // follows the R prefix.
        tvCollectedFees.text ="R"+ (data.actual_fees ?: 0).toString();
        tvTargetedFees.text ="R"+ (data.targeted_fees ?: 0).toString();
    }

    /**
     * This is left empty, so no click listener is attached and taps on this row do nothing.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }
}
