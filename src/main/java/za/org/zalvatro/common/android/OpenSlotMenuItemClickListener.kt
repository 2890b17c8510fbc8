/*
 * Carries out the choice picked from an empty cell's menu, opening either the add event dialog or
 * the add holiday dialog for that date.
 */
package za.org.zalvatro.common.android

import android.view.MenuItem
import android.widget.PopupMenu

import za.org.zalvatro.R

internal class OpenSlotMenuItemClickListener(private val slot: OpenSlotClickListener): PopupMenu.OnMenuItemClickListener{
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId ){
            R.id.addEvent -> {
                // The existing events list is passed empty because an open slot holds no events.
                slot.adapter.showEventAddDialog(slot.anchor, slot.date,listOf())
            }
            R.id.markHoliday -> {
                slot.adapter.showHolidayAddDialog(slot.anchor, slot.date)
            }
        }
        return true
    }
}
