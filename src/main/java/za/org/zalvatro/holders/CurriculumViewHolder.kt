/*
 * Binds one curriculum entry into a table row showing term, week, subject and a completion mark.
 * Taps anywhere on the row go to the adapter's listener with the holder's current adapter
 * position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.CurriculumInfo

class CurriculumViewHolder(itemView : View)
    : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<CurriculumInfo>
{
    private val textViewTerm: TextView = itemView.findViewById(R.id.term)
    private val row: TableLayout = itemView.findViewById(R.id.cur_row)
    private val textViewWeek: TextView = itemView.findViewById(R.id.week)
    private val textViewSubject: TextView = itemView.findViewById(R.id.subject)
    private val textViewStatus: TextView = itemView.findViewById(R.id.status)


    override fun bind(data: CurriculumInfo)
    {
        // Null fields become empty text, so a reused row never keeps the previous item's values.
        textViewTerm.text = data.term ?: ""
        textViewWeek.text = data.week ?: ""
        textViewSubject.text = data.subject ?: ""
        // Only the exact string "1" counts as finished. Any other status, null included, clears
        // the label, which also wipes a "Done" left from an earlier binding.
        if(data.status == "1"){
            textViewStatus.text = "Done"
        }else{
            textViewStatus.text = ""
        }
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {
        // The whole table row is the click target.
        this.row.setOnClickListener{ itemClickListener.onItemClick(adapterPosition, it)}
    }
}
