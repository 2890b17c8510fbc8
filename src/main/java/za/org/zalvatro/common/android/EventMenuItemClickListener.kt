/*
 * Carries out the choice picked from an event slot's popup menu, reading anchor, date, event and
 * events from the EventSlotClickListener that built it. Adding always opens the add dialog for
 * that date. Viewing and deleting depend on how many events the slot holds. With one event, the
 * adapter acts on that event directly. With more than one, the list dialog opens instead, with its
 * last flag set only for deletion.
 */
package za.org.zalvatro.common.android

import android.view.MenuItem
import android.widget.PopupMenu

import za.org.zalvatro.R

internal class EventMenuItemClickListener(private val slot: EventSlotClickListener): PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId ){
            R.id.addEvent -> {
                slot.adapter.showEventAddDialog(slot.anchor, slot.date,slot.events)
            }
            R.id.viewEvent -> {
                // One event means slot.event is the only item, so it is shown directly rather than
                // in the list dialog.
                if(slot.events.size==1) {
                    slot.adapter.showEventViewDialog(slot.event,"event")
                }else{
                    slot.adapter.showMultipleEventViewDialog(slot.events,"event",slot.date,false)
                }
            }
            R.id.deleteEvent -> {
                // With several events the list dialog opens in delete mode (true), so the user
                // picks which one to remove.
                if(slot.events.size==1) {
                    slot.adapter.showDeleteEventConfirmationDialog(slot.event,"event")
                }else{
                    slot.adapter.showMultipleEventViewDialog(slot.events,"event",slot.date,true)
                }
            }
        }
        // Returning true marks the click as handled for every item, including ids not matched
        // above.
        return true
    }

}
