package za.org.zalvatro.common.android

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import za.org.zalvatro.common.APP_DATE_FORMAT

/** A date picker that starts on the TextView's date (APP_DATE_FORMAT, else today) and writes the pick back. */
fun datepicker(tv: TextView, ctx: Context): DatePickerDialog {
    val format = SimpleDateFormat(APP_DATE_FORMAT)
    val calendar = Calendar.getInstance()
    runCatching { format.parse(tv.text.toString()) }.getOrNull()?.let { calendar.time = it }
    return DatePickerDialog(ctx, { _, year, month, day ->
        calendar.set(year, month, day)
        tv.text = format.format(calendar.time)
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
}

@JvmName("datepickerOf")
fun TextView.datepicker(ctx: Context): DatePickerDialog = datepicker(this, ctx)

/** A 24-hour time picker that starts on the TextView's time (HH:mm, else now) and writes the pick back as HH:mm. */
fun timepicker(tv: TextView, ctx: Context): TimePickerDialog {
    val calendar = Calendar.getInstance()
    runCatching { SimpleDateFormat("HH:mm").parse(tv.text.toString()) }.getOrNull()?.let { calendar.time = it }
    return TimePickerDialog(ctx, { _, hour, minute ->
        tv.text = hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
}
