/*
 * Disables every day of a MaterialCalendarView. shouldDecorate accepts any CalendarDay, and
 * decorate marks each accepted day disabled.
 */
package za.org.zalvatro.common.android

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class CalendarDayDisableAllDecorator : DayViewDecorator {
    override fun shouldDecorate(day: CalendarDay): Boolean {
        return true
    }

    override fun decorate(view: DayViewFacade) {
        view.setDaysDisabled(true)
    }
}
