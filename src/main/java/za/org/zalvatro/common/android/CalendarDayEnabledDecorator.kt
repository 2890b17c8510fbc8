/*
 * Marks only the days passed in as enabled. The days are copied into a HashSet, so each
 * shouldDecorate call is a hash lookup that relies on CalendarDay equality.
 */
package za.org.zalvatro.common.android

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class CalendarDayEnabledDecorator(dates: Collection<CalendarDay>) : DayViewDecorator {
    private val dates: HashSet<CalendarDay> = HashSet(dates)
    override fun shouldDecorate(day: CalendarDay): Boolean {
        return dates.contains(day)
    }

    override fun decorate(view: DayViewFacade) {
        view.setDaysDisabled(false)
    }
}
