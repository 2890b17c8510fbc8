/*
 * Shows an age group with its standard fee and the average non-standard fee as rand amounts, and
 * clicks are not handled.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.NonStandarFeePayingLearner

class AgeGroupWiseStandarStandarFeeListHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <NonStandarFeePayingLearner> {
    private val tvAgeGroup: TextView = itemView.findViewById(R.id.tv_Age_Group);
    private val tvAgeGroupStandardFees: TextView = itemView.findViewById(R.id.tv_Age_Group_Standar_Fees);
    private val tvAgeGroupNonStandardFeesAverage: TextView = itemView.findViewById(R.id.tv_Age_Group_NonStandar_Fees_Average);

    override fun bind(data: NonStandarFeePayingLearner){
        tvAgeGroup.text = data.age_group;
        // The standard fee is appended in its own string form, with no rounding or fallback.
        tvAgeGroupStandardFees.text = "R"+data.standardFee;
        // The average must be non-null, or !! throws during binding. toInt drops any fraction, so
        // an average of 812.75 shows as R812.
        tvAgeGroupNonStandardFeesAverage.text = "R"+data.nonStandardFeeAverage!!.toInt().toString();
    }
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }
}
