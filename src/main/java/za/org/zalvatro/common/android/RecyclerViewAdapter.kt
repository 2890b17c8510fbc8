/*
 * Adapts a replaceable list for a RecyclerView: each row's layout comes from the layout id a
 * subclass picks per item, and the subclass builds each holder from the inflated view. On binding,
 * each holder is cast to Binder, given its item and handed the adapter as its click listener. A
 * click reports a position, which the adapter maps back to the current list's item before calling
 * the subclass.
 */
package za.org.zalvatro.common.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerViewAdapter<T>(private var listItems: List<T>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemClickListener {

    constructor() : this(listOf())

    interface Binder<T> {
        fun bind(data: T)
        fun setOnItemClickListener(itemClickListener: ItemClickListener)
    }

    fun setItems(listItems: List<T>) {
        this.listItems = listItems
        // Every row is redrawn, because no diff between the old and new lists is computed.
        notifyDataSetChanged()
    }

    protected abstract fun getLayoutId(position: Int, obj: T): Int

    /**
     * Position must index the current list, otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun onItemClick(position: Int, view: View) = onItemClick(position, view, listItems[position])

    protected abstract fun onItemClick(position: Int, view: View, obj: T)

    // The view type is the layout resource id returned by getLayoutId.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return getViewHolder(view, viewType)
    }

    abstract fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders from getViewHolder must implement Binder, or this cast throws
        // ClassCastException.
        with(holder as Binder<T>){
            bind(listItems[position])
            setOnItemClickListener(this@RecyclerViewAdapter)
        }
    }

    override fun getItemCount(): Int = listItems.size

    /**
     * Rows returning the same layout id share one pool of recycled holders.
     */
    override fun getItemViewType(position: Int) = getLayoutId(position, listItems[position])

}
