/*
 * Binds an expense type name and its total, passed as a Pair of String and Int, into a row. It
 * also tints a block view with a color resource looked up from the name.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter

class InputTargetsStep2(itemView : View)
    : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Any>
{

    private val tvExpenseType: TextView = itemView.findViewById(R.id.tvExpenseType)
    private val tvTotalExpense: TextView= itemView.findViewById(R.id.tvTotalExpense)
    private val view: View= itemView.findViewById(R.id.vBlock)

    /**
     * The generic adapter hands items over as Any, so this cast forwards them to the typed bind
     * below.
     */
    override fun bind(o : Any)
    {
        val data = o as Pair<String , Int>
        bind(data)
    }

    fun bind(data: Pair<String , Int>) {
        tvExpenseType.text = data.first
        tvTotalExpense.text = data.second.toString()

        // The expense type name maps to a color resource of the same name
        val colorRes = data.first.toLowerCase()
            .replace("/", "")
            .replace(",", "")
            .replace(" ", "_")

        // For example, "Food/Transport, Other" lowercases to "food/transport, other", loses "/"
        // and ",", and becomes "foodtransport_other", which is then looked up by name among the
        // app's color resources.
        val colorId = itemView.context.resources.getColor(itemView.context.resources.getIdentifier(colorRes.toLowerCase(), "color", itemView.context.packageName))

        view.setBackgroundColor(colorId)

    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener)
    {

    }
}
