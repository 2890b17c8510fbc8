/*
 * Binds an inventory category name to a section row. The name becomes the title, and a nested list
 * shows each item in DataManager.inventoryList whose category matches exactly, sorted by item name
 * ignoring case. Each bind builds a fresh nested adapter, so the sub-list reflects the shared
 * inventory at bind time.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Inventory
import za.org.zalvatro.giraffe.R

class TrackOrderInventory(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<String> {

    private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

    private val rvSubItemList: RecyclerView = itemView.findViewById(za.org.zalvatro.R.id.rvSubItemList)

    override fun bind(data: String) {
        tvTitle.text = data
        // Items are ordered by their lowercased item name, so "apple" sorts before "Banana".
        val subInventoryList = DataManager.inventoryList.filter {
            it.category == data
        }.sortedBy { it.item.toLowerCase() }

        // Taps on sub-items do nothing, and every sub-row uses the same layout regardless of
        // position.
        val adaptersubItemList = object : RecyclerViewAdapter<Inventory>(subInventoryList) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = TrackOrderInventorySubItem(view)
            override fun onItemClick(position: Int, view: View, obj: Inventory) {
            }
            override fun getLayoutId(position: Int, obj: Inventory): Int = za.org.zalvatro.R.layout.track_order_inventory_sub_item_row
        }
        rvSubItemList.adapter = adaptersubItemList
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }
}
