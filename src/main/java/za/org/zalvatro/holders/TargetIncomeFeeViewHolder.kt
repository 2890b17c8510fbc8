/*
 * Shows a fee label with an editable learner count and writes edits straight back into the bound
 * TargetFee. Each bind detaches the previous watcher, fills the field, and then attaches a new
 * watcher tied to the current item, so filled-in text and reused rows do not write into the wrong
 * object.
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
import za.org.zalvatro.data.models.TargetFee

class TargetIncomeFeeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<TargetFee> {
    private val tvFeeType: TextView = itemView.findViewById(R.id.tvFeeType)
    private val editText: EditText = itemView.findViewById(R.id.txtAgeGroupLearners)
    /**
     * Kept so the next bind can remove it, because otherwise each rebind would stack watchers that
     * still point at earlier items.
     */
    private var textWatcher: TextWatcher? = null

    override fun bind(data: TargetFee) {
        tvFeeType.text = data.label
        // Removing it before setText keeps the fill below from reaching the previous item's
        // watcher.
        textWatcher?.let { editText.removeTextChangedListener(it) }
        // A count of zero or less shows an empty field.
        if (data.totalLearners > 0) {
            editText.setText("${data.totalLearners}")
        } else {
            editText.setText("")
        }
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(v: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only changes made while the field has focus update the model, so text set by
                // bind is ignored.
                if (editText.hasFocus()) {
                    // An empty field stores 0, and any other text goes through Integer.parseInt,
                    // which throws NumberFormatException on text that is not an int, such as a
                    // value past Int.MAX_VALUE.
                    if (editText.text.isNotEmpty()) {
                        data.totalLearners = Integer.parseInt(editText.text.toString())
                    } else {
                        data.totalLearners = 0
                    }
                }
            }
        }
        editText.addTextChangedListener(textWatcher)
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }
}
