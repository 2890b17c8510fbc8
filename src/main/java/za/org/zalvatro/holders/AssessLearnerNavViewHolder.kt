/*
 * Shows a learner as a checkbox labelled with first and last name, and reports each tap with the
 * row's position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

class AssessLearnerNavViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder <Learner> {
    private val checkView: CheckBox = itemView.findViewById(R.id.chk_learner);

    override fun bind(data: Learner){
        checkView.text = data.first_name +" " +data.last_name;
        // Each bind clears the tick, because recycled rows would otherwise keep the previous
        // learner's state. A tick shown here therefore does not survive rebinding.
        checkView.isChecked = false;
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        checkView.setOnClickListener {
            itemClickListener.onItemClick(adapterPosition, it)
        }
    }
}
