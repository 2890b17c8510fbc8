/*
 * A footer row for the question preview list that binds no data and forwards taps on its done
 * button as item clicks carrying the footer's position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.giraffe.R

class AssessStaffPreviewViewHolderFooter(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <AssessmentQuestion> {
    //UI elements
    private val button: Button = itemView.findViewById(R.id.btnDone);

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        button.setOnClickListener {
            itemClickListener.onItemClick(adapterPosition, it)
        }
    }

    /**
     * This is empty because the footer displays nothing from the question it receives.
     */
    override fun bind(data: AssessmentQuestion) {

    }
}
