/*
 * Holder whose bind and click hook do nothing, so it shows its layout unchanged while still
 * meeting the Binder contract the adapter expects for Learner rows.
 */
package za.org.zalvatro.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

class UpdateClassMoveLearnersFooter(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Learner> {
    override fun bind(data: Learner) {}
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {}

}
