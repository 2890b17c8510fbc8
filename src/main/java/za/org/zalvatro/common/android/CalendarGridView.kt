package za.org.zalvatro.common.android

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/** The month grid of the calendar screens, declared in their layouts. */
class CalendarGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs)
