/*
 * Binds a notification row with its title, message and reformatted received date; the row
 * registers no click handling.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Notification
import za.org.zalvatro.giraffe.R

class NotificationListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Notification> {
    private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    private val tvReceivedDate: TextView = itemView.findViewById(R.id.tvReceivedDate)
    private val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)

    override fun bind(data: Notification) {
        tvTitle.text = data.title
        // Utils.formatDate receives the stored pattern and then the display pattern, so the shown
        // time drops the seconds and names the month in short form.
        tvReceivedDate.text = Utils.formatDate(data.date_received, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
        tvMessage.text = data.message
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }
}
