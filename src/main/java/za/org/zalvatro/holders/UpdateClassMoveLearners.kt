/*
 * Shows a learner as a checkbox labelled "first last" and reports taps to the adapter through the
 * listener given to setOnItemClickListener.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

class UpdateClassMoveLearners(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Learner> {
    private val checkView: CheckBox

    init {
        checkView = itemView.findViewById(R.id.chk_learner)
    }

    override fun bind(data: Learner) {
        checkView.text = data.first_name + " " + data.last_name
        // Cleared on every bind, so a recycled box never shows the previous learner's tick; the
        // checked state is not kept in Learner.
        checkView.isChecked = false

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // Hands the row position and view to the adapter.
        checkView.setOnClickListener { v ->
            itemClickListener.onItemClick(adapterPosition, v)
        }
    }
}
