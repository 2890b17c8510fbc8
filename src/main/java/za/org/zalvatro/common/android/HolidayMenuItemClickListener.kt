/*
 * Carries out the choice picked from a holiday's popup menu. Unmarking asks for delete
 * confirmation, and viewing shows the holiday, both with type "holiday".
 */
package za.org.zalvatro.common.android

import android.view.MenuItem
import android.widget.PopupMenu

import za.org.zalvatro.R

internal class HolidayMenuItemClickListener(private val slot: HolidaySlotClickListener): PopupMenu.OnMenuItemClickListener{
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId ){
            R.id.unmarkHoliday -> {
                slot.adapter.showDeleteEventConfirmationDialog(slot.holiday,"holiday")
            }
            R.id.viewEvent -> {
                slot.adapter.showEventViewDialog(slot.holiday,"holiday")
            }
        }
        // True is returned for every item, even ids not handled above.
        return true
    }
}
