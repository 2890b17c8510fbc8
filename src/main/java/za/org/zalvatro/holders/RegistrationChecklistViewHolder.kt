/*
 * Renders one registration checklist entry either as heading text or as a read-only checkbox. bind
 * compares is_heading against an integer flag to pick the mode and hides the unused view. For
 * checkbox rows it also sets indentation, label and checked state. Both views end with black text
 * in either mode. Clicks on the checkbox are forwarded to the listener with the adapter position.
 */
package za.org.zalvatro.holders

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.models.RegistrationChecklist

class RegistrationChecklistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<RegistrationChecklist> {
    private val checkView: CheckBox
    private val tvHeadingText: TextView

    init {
        checkView = itemView.findViewById(R.id.chk_list)
        tvHeadingText = itemView.findViewById(R.id.tv_heading_tetx)
    }

    override fun bind(data: RegistrationChecklist) {

        // is_heading holds an integer flag, and true.toInt() supplies the value a heading carries;
        // any other value goes to the checkbox branch.
        if(data.is_heading==true.toInt()){
            tvHeadingText.visibility=View.VISIBLE
            tvHeadingText.text= data.checklist_name
            checkView.visibility= View.GONE
        }
        else{
            tvHeadingText.visibility=View.GONE
            checkView.visibility=View.VISIBLE
            // New layout params are built on every bind, so a recycled row never keeps the indent
            // of an earlier child item.
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Child items are indented under their parent
            if(data.parent_id!! >0){
                // parent_id must not be null here, because !! throws on null. A parent_id of 5
                // gives a 140-pixel left margin, and 0 gives none.
                layoutParams.setMargins(140, 0, 0, 0)
            }
            else{
                layoutParams.setMargins(0,0,0,0)
            }

            checkView.layoutParams = layoutParams
            checkView.text=data.checklist_name
            // A null is_checked shows the box unchecked.
            checkView.isChecked= data.is_checked?.toBoolean() ?:false
            // The box only displays the stored state, so it is disabled against user changes.
            checkView.isEnabled = false
        }
        // Text colour is set to black for both views, whichever branch ran.
        tvHeadingText.setTextColor(Color.BLACK)
        checkView.setTextColor(Color.BLACK)

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

        checkView.setOnClickListener { itemClickListener.onItemClick(adapterPosition, it)}

    }
}
