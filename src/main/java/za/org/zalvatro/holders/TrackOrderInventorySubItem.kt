/*
 * Binds one Inventory row to a recycled view. The item and delivered count are shown as text, the
 * remaining quantity pre-fills an editable field, and each user edit is written back into the same
 * Inventory as quantity_edited. The watcher field carries the listener from one bind to the next,
 * so only the current row's object receives edits.
 */
package za.org.zalvatro.holders

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.Inventory

class TrackOrderInventorySubItem(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Inventory> {
    private val tvItem: TextView
    private val tvDelivery: TextView
    private val editText: EditText
    /**
     * Last listener attached by bind, kept so the next bind can detach it before reusing the
     * field.
     */
    private var watcher: TextWatcher? = null

    init {
        tvItem = itemView.findViewById(R.id.tv_item)
        tvDelivery = itemView.findViewById(R.id.tv_delivery)
        editText = itemView.findViewById(R.id.txt_quantity)
    }

    override fun bind(data: Inventory) {
        tvItem.text = data.item
        tvDelivery.text = data.delivered?.toString().toSafeString()
        watcher?.let { editText.removeTextChangedListener(it) }
        editText.setText(data.rem_quantity?.toString().toSafeString())
        // Attached after setText, so pre-filling the field does not itself set quantity_edited;
        // only typing does.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An empty field counts as a quantity of zero
                if (editText.text.isNotEmpty())
                    data.quantity_edited = editText.text.toString().toInt()
                else
                    data.quantity_edited = 0
            }
        }.also { watcher = it })

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {}
}
