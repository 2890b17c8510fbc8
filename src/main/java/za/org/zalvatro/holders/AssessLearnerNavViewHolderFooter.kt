/*
 * A footer row for the learner list that binds no data and only forwards taps on its begin button
 * as item clicks carrying the footer's position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

class AssessLearnerNavViewHolderFooter(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <Learner> {
    //UI elements
    private val button: Button = itemView.findViewById(R.id.btnBegin);

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        button.setOnClickListener {
            itemClickListener.onItemClick(adapterPosition, it)
        }
    }

    /**
     * This is empty because the footer shows nothing from the Learner it is given.
     */
    override fun bind(data: Learner) {

    }
}
