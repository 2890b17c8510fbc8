/*
 * Builds one cell per date of a month grid and runs the dialogs for adding, viewing and deleting
 * calendar entries. getView colours each cell by whether its date falls in the month of
 * currentDate. It then picks one binding: a holiday covering the date beats events, events beat an
 * open slot, and an open slot only takes clicks when editable is set. The bind helpers pass the
 * adapter itself to the click listeners they build. The add dialogs hand a new CalendarEvent to
 * showConfirmationDialog, which wraps it in a SchoolCalendar for the saveCalendar callback, and
 * deletion runs on a worker thread through DeleteCalendarEventAction. Event type choices come from
 * DataManager.Factory.systemEventList, with a hint entry at spinner position 0.
 */
package za.org.zalvatro.common.android

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.SchoolEvent
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.SchoolCalendar
import za.org.zalvatro.data.models.SystemEvent
import za.org.zalvatro.holders.SchoolEventViewHolder

/**
 * The super constructor gets no item list, so getCount, getItem and getPosition read monthlyDates
 * instead. currentDate decides which dates count as the displayed month. holidays and events are
 * searched again for every cell that is drawn. editable decides whether empty cells open the add
 * dialog.
 */
class SchoolCalendarGridViewAdapter(
        val monthlyDates: ArrayList<Date>,
        val currentDate: Calendar,
        val holidays: List<CalendarEvent>,
        var events: List<CalendarEvent>,
        var mInflater: LayoutInflater,
        val mcontext: Context,
        val saveCalendar: (schoolCalendar: SchoolCalendar) -> Unit,
        val editable: Boolean = false) : ArrayAdapter<Date>(mcontext, R.layout.single_cell_layout) {

    /**
     * Finds the day number and month of the cell's date and colours the cell. It then builds an
     * unpadded "year-month-day" string and passes it through Utils.formatAppDate. That string is
     * both the key for the holiday and event range checks and the date handed to the click
     * listeners.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mDate = monthlyDates[position]
        val dateCal = Calendar.getInstance()
        dateCal.time = mDate
        val dayValue = dateCal.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH counts from 0, so a date with MONTH 2 and day 7 becomes month 3 and gives
        // the raw string "<year>-3-7".
        val displayMonth = dateCal.get(Calendar.MONTH) + 1
        val displayYear = dateCal.get(Calendar.YEAR)
        val currentMonth = currentDate.get(Calendar.MONTH) + 1
        val currentYear = currentDate.get(Calendar.YEAR)
        // Recycled views keep the listener and note of an earlier date. For that reason every
        // branch below sets or clears the click listener and the note text.
        val view = convertView ?: mInflater.inflate(R.layout.single_cell_layout, parent, false)
        val dateTextView = view.findViewById<TextView>(R.id.calendar_date_id)
        // Both branches set the same background. Only the text colour differs: black for dates in
        // the displayed month, and a lighter colour for the leading and trailing days of the
        // months next to it.
        if (displayMonth == currentMonth && displayYear == currentYear) {
            view.setBackgroundDrawable(mcontext.resources.getDrawable(R.drawable.light_background))
            dateTextView?.setTextColor(mcontext.resources.getColor(android.R.color.black))
        } else {
            view.setBackgroundDrawable(mcontext.resources.getDrawable(R.drawable.light_background))
            dateTextView?.setTextColor(mcontext.resources.getColor(R.color.calender_ligth_top_cell))
        }
        dateTextView?.text = dayValue.toString()

        var date = "$displayYear-$displayMonth-$dayValue"
        date = Utils.formatAppDate(date)
        // The range check is inclusive at both ends and compares millis. An event whose fromDate
        // and toDate parse to the same day therefore still covers that day.
        val activites = events.filter { date.toDate().timeInMillis >= it.fromDate.toDate().timeInMillis && date.toDate().timeInMillis <= it.toDate.toDate().timeInMillis }
        val availableHolidays = holidays.filter { date.toDate().timeInMillis >= it.fromDate.toDate().timeInMillis && date.toDate().timeInMillis <= it.toDate.toDate().timeInMillis }

        // When several holidays cover the date, only the first one in list order is bound.
        val holidayForDate = holidays.firstOrNull { date.toDate().timeInMillis >= it.fromDate.toDate().timeInMillis && date.toDate().timeInMillis <= it.toDate.toDate().timeInMillis }

        // A holiday wins even when events also cover the date, so those events get no listener or
        // note in this cell.
        if (holidayForDate != null) {
            bindHolidaySlot(view, holidayForDate)
        } else if (activites.isNotEmpty()) {
            bindEventSlot(view, activites, date)
        } else if (editable) {
            bindOpenSlot(view, date)
        } else {
            // Read-only empty cells take no clicks and show no note text.
            view.setOnClickListener(null)
            view.findViewById<TextView>(R.id.calendar_note)?.text = ""
        }

        // check if this is a Sat or Sunday
        val dayOfWeek = dateCal.get(Calendar.DAY_OF_WEEK)
        // This runs after the bind helpers, so an in-month Saturday or Sunday always ends up gray
        // with black text. That replaces the holiday, event or open-slot colour set above. Weekend
        // days of the months next to the displayed one keep their colour.
        if ((dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) && displayMonth == currentMonth && displayYear == currentYear) {
            view.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.gray_color))
            dateTextView?.setTextColor(mcontext.resources.getColor(android.R.color.black))
        }
        return view
    }

    /**
     * Sized from monthlyDates because the base adapter's own list stays empty.
     */
    override fun getCount(): Int = monthlyDates.size

    override fun getItem(position: Int): Date? {
        // A position outside monthlyDates throws instead of returning null.
        return monthlyDates[position]
    }

    override fun getPosition(item: Date?): Int {
        // Returns -1 when the date is not in monthlyDates.
        return monthlyDates.indexOf(item)
    }

    /**
     * Turns the cell white, hides the note and attaches a listener that gets the cell's formatted
     * date string.
     */
    private fun bindOpenSlot(v: View?, date: String) {
        v?.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.white_color))
        v?.setOnClickListener(OpenSlotClickListener(this, v, date))
        v?.findViewById<TextView>(R.id.calendar_note)?.visibility = View.GONE
        v?.findViewById<TextView>(R.id.calendar_note)?.text = ""
    }

    /**
     * Shows the holiday's event text as the cell note. The listener gets the single holiday that
     * covers the date.
     */
    private fun bindHolidaySlot(v: View?, holidays: CalendarEvent) {

        v?.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.gray_color))
        v?.setOnClickListener(HolidaySlotClickListener(this, v, holidays))
        v?.findViewById<TextView>(R.id.calendar_note)?.visibility = View.VISIBLE
        v?.findViewById<TextView>(R.id.calendar_note)?.text = holidays.event
    }

    /**
     * Only the first event in the list supplies the note text. The listener gets that event and
     * the whole list, so a cell with several events can still reach all of them. The background
     * colour depends on whether the literal "giraffe" matches the LION flavour's name, ignoring
     * case.
     */
    private fun bindEventToCalendar(v: View?, activites: List<CalendarEvent>, date: String) {

        val activity = activites.get(0)

        if ("giraffe".toUpperCase() == BuildFlavor.LION.toString().toUpperCase()) {
            v?.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.blue_color))
        } else {
            v?.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.green_60))
        }
        v?.setOnClickListener(EventSlotClickListener(this, v, activity, activites, date))
        v?.findViewById<TextView>(R.id.calendar_note)?.visibility = View.VISIBLE
        v?.findViewById<TextView>(R.id.calendar_note)?.text = activity.event
    }

    /**
     * Calls bindEventToCalendar once for every event that passes the visibility check. Each call
     * binds the same first event, so the result is the same for one match or many. If none passes,
     * the cell gets no new listener or note. In the MEERKAT branch, event_visibility null, 1 or 2
     * passes. In the GIRAFFE branch, every event passes. Otherwise only null or 1 passes.
     */
    private fun bindEventSlot(v: View?, activites: List<CalendarEvent>, date: String) {
        for (activity in activites) {
            if ("giraffe".toUpperCase() == BuildFlavor.MEERKAT.toString().toUpperCase()) {
                if (activity.event_visibility == null || activity.event_visibility == 1 || activity.event_visibility == 2) {
                    bindEventToCalendar(v, activites, date)
                }
            } else if ("giraffe".toUpperCase() == BuildFlavor.GIRAFFE.toString().toUpperCase()) {
                bindEventToCalendar(v, activites, date)
            } else if (activity.event_visibility == null || activity.event_visibility == 1) {
                bindEventToCalendar(v, activites, date)
            }
        }
    }

    /**
     * Opens the add-event form with From preset to the tapped cell's date and To left empty.
     * Submit checks the title, a non-empty To date and a real type choice. It then builds a
     * CalendarEvent and passes it to showConfirmationDialog, so nothing is saved until the user
     * confirms there.
     */
    internal fun showEventAddDialog(v: View, date: String, activites: List<CalendarEvent>) {
        val dialog = Dialog(mcontext)

        val inflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.manage_calendar_event_add, null)

        val txtTitle: EditText = dialogView.findViewById(R.id.txtTitle)
        val tvFromDate: TextView = dialogView.findViewById(R.id.tvFromDate)
        val tvFromTime: TextView = dialogView.findViewById(R.id.tvFromTime)
        val tvToDate: TextView = dialogView.findViewById(R.id.tvToDate)
        val tvToTime: TextView = dialogView.findViewById(R.id.tvToTime)
        val btnSubmit: Button = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnSubmit)
        val txtUrl: EditText = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.txtDescription)
        val eventTypeSpinner: Spinner = dialogView.findViewById(R.id.eventTypeSpinner)

        tvFromDate.setText(date)
        tvToDate.setText("")

        var dataList = DataManager.Factory.systemEventList

        // Public holidays, school terms and school holidays are left out of the types, so they
        // cannot be added as ordinary events here.
        dataList = dataList.filter { it.id != SchoolEvent.PUBLIC_HOLIDAYS.apply() && it.id != SchoolEvent.SCHOOL_TERMS.apply() && it.id != SchoolEvent.SCHOOL_HOLIDAYS.apply() }.toMutableList()
        fetchEventTpe(eventTypeSpinner, dataList.toMutableList(), "Select Event Type")

        tvFromDate.setOnClickListener { it ->
            val dataPicker = datepicker(it as TextView, mcontext)

            val myFormat = "yyyy-MM-dd HH:mm:ss"
            val sdf = SimpleDateFormat(myFormat)
            // The cell date must come out of Utils.formatSysDate in a form that fits "yyyy-MM-dd",
            // or parse throws. SimpleDateFormat uses the default locale and time zone, so the
            // limit is local midnight of that date.
            val date = sdf.parse(Utils.formatSysDate(date) + " 00:00:00")

            val dateMilliSec = date.time
            dataPicker.datePicker.minDate = dateMilliSec
            dataPicker.show()
            // To is cleared as soon as the From picker opens, before any date is picked. A To date
            // earlier than the new From therefore cannot stay.
            tvToDate.setText("")
        }

        tvFromTime.setOnClickListener { it ->
            timepicker(it as TextView, mcontext).show()
        }

        tvToDate.setOnClickListener { it ->
            val dataPicker = datepicker(it as TextView, mcontext)
            // The lowest To date comes from the From text. That text must be readable by toDate
            // when the To picker opens.
            dataPicker.datePicker.minDate = tvFromDate.text.toString().toDate().timeInMillis
            dataPicker.show()
        }

        tvToTime.setOnClickListener { it ->
            timepicker(it as TextView, mcontext).show()
        }

        btnSubmit.setOnClickListener {

            // isvalid starts from the title check, and the checks after it can only set it to
            // false. Every failing check shows its own message in one tap.
            var isvalid = validate(txtTitle, mcontext.resources.getString(R.string.this_field_is_required), EventTextValidator)

            if (tvToDate.text == "") {
                Toast.makeText(mcontext, "Please select the valid To date.", Toast.LENGTH_SHORT).show()
                isvalid = false
            }

            // Position 0 is the hint entry that fetchEventTpe inserts, so choosing it counts as no
            // type.
            if (eventTypeSpinner.selectedItemPosition == 0) {
                Toast.makeText(mcontext, "Please select event type.", Toast.LENGTH_SHORT).show()
                isvalid = false
            }

            if (isvalid) {

                // The type is found by matching the spinner item's toString against the names in
                // the full list. If two types share a name, the first one wins. If none matches,
                // the id passed on is null.
                val selectedEventType = DataManager.Factory.systemEventList
                        .find { it -> it.name == eventTypeSpinner.selectedItem.toString() }
                val selectedEventTypeId = selectedEventType?.id

                // The from and to values are the date text, a space and the time text. If no time
                // was picked, the time part is whatever text the layout shows. This constructor
                // call and the one in showHolidayAddDialog differ only in the tenth argument, 0
                // here and 1 there.
                val activity = CalendarEvent(
                        null,
                        selectedEventTypeId,
                        null,
                        txtTitle.text.toString(),
                        txtUrl.text.toString(),
                        null,
                        tvFromDate.text.toString() + " " + tvFromTime.text.toString(),
                        tvToDate.text.toString() + " " + tvToTime.text.toString(),
                        1,
                        0,
                        null,
                        null,
                        1)
                // The confirmation dialog opens before this form closes. Going back from it drops
                // the entry, because the form is already gone.
                showConfirmationDialog(null, activity)
                dialog.dismiss()
            }
        }

        // set layout parameter of window
        val lp = WindowManager.LayoutParams()
        // Starts from the dialog window's current attributes and makes them fill the screen,
        // centred.
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()
    }

    /**
     * Works like the add-event form, but the type list holds only the school holidays type. Submit
     * also rejects a From date that is later than To. Opening the From picker does not clear To
     * here, which is why the From-after-To check is needed.
     */
    internal fun showHolidayAddDialog(v: View, date: String) {
        val dialog = Dialog(mcontext)

        val inflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.manage_calendar_event_add, null)

        val txtTitle: EditText = dialogView.findViewById(R.id.txtTitle)
        val tvFromDate: TextView = dialogView.findViewById(R.id.tvFromDate)
        val tvFromTime: TextView = dialogView.findViewById(R.id.tvFromTime)
        val tvToDate: TextView = dialogView.findViewById(R.id.tvToDate)
        val tvToTime: TextView = dialogView.findViewById(R.id.tvToTime)
        val btnSubmit: Button = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnSubmit)
        val txtUrl: EditText = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.txtDescription)
        val eventTypeSpinner: Spinner = dialogView.findViewById(R.id.eventTypeSpinner)

        tvFromDate.setText(date)
        tvToDate.setText("")

        var dataList = DataManager.Factory.systemEventList

        dataList = dataList.filter { it.id ==  SchoolEvent.SCHOOL_HOLIDAYS.apply()  }.toMutableList()

        fetchEventTpe(eventTypeSpinner, dataList.toMutableList(), "Select Holiday Type")

        tvFromDate.setOnClickListener { it ->
            val dataPicker = datepicker(it as TextView, mcontext)

            val myFormat = "yyyy-MM-dd HH:mm:ss"
            val sdf = SimpleDateFormat(myFormat)
            val date = sdf.parse(Utils.formatSysDate(date) + " 00:00:00")

            val dateMilliSec = date.time
            dataPicker.datePicker.minDate = dateMilliSec
            dataPicker.show()
        }

        tvFromTime.setOnClickListener { it ->
            timepicker(it as TextView, mcontext).show()
        }

        tvToDate.setOnClickListener { it ->
            val dataPicker = datepicker(it as TextView, mcontext)
            dataPicker.datePicker.minDate = tvFromDate.text.toString().toDate().timeInMillis
            dataPicker.show()
        }

        tvToTime.setOnClickListener { it ->
            timepicker(it as TextView, mcontext).show()
        }

        btnSubmit.setOnClickListener {

            var isvalid = validate(txtTitle, mcontext.resources.getString(R.string.this_field_is_required), HolidayTextValidator)

            if (tvToDate.text == "") {
                Toast.makeText(mcontext, "Please select the valid To date.", Toast.LENGTH_SHORT).show()
                isvalid = false
            } else if (tvFromDate.text.toString().toDate().timeInMillis > tvToDate.text.toString().toDate().timeInMillis) {
                Toast.makeText(mcontext, "Please select the valid To date.", Toast.LENGTH_SHORT).show()
                isvalid = false
            }

            if (eventTypeSpinner.selectedItemPosition == 0) {
                Toast.makeText(mcontext, "Please select holiday type.", Toast.LENGTH_SHORT).show()
                isvalid = false
            }

            if (isvalid) {

                val selectedEventType = DataManager.Factory.systemEventList
                        .find { it -> it.name == eventTypeSpinner.selectedItem.toString() }
                val selectedEventTypeId = selectedEventType?.id

                val holiday = CalendarEvent(
                        null,
                        selectedEventTypeId,
                        null,
                        txtTitle.text.toString(),
                        txtUrl.text.toString(),
                        null,
                        tvFromDate.text.toString() + " " + tvFromTime.text.toString(),
                        tvToDate.text.toString() + " " + tvToTime.text.toString(),
                        1,
                        1,
                        null,
                        null,
                        1)
                // The holiday goes in the first argument, so showConfirmationDialog stores it
                // under holidays rather than events.
                showConfirmationDialog(holiday, null)
                dialog.dismiss()
            }
        }

        // set layout parameter of window
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()
    }

    /**
     * Shows an existing entry with every field filled in from it and the full type list, including
     * holiday and term types. The fields become editable only for school-made entries when the
     * adapter is editable. Update is handled by EventViewSaveClickListener, which gets the fields,
     * the type and the dialog.
     */
    internal fun showEventViewDialog(activity: CalendarEvent, type: String) {

        val dialog = Dialog(mcontext)

        val inflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.manage_calendar_event_view, null)

        val txtTitle: EditText = dialogView.findViewById(R.id.txtTitle)
        val tvFromDate: TextView = dialogView.findViewById(R.id.tvFromDate)
        val tvFromTime: TextView = dialogView.findViewById(R.id.tvFromTime)
        val tvToDate: TextView = dialogView.findViewById(R.id.tvToDate)
        val tvToTime: TextView = dialogView.findViewById(R.id.tvToTime)
        val btnClose: Button = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnClose)
        val btnUpdate: Button = dialogView.findViewById(R.id.btnUpdate)
        val txtUrl: EditText = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.txtDescription)
        // Both stored dates are read with the "dd-MMM-yyyy HH:mm" pattern before being split into
        // date and time text.
        val sdfFrom = activity.fromDate.toDate("dd-MMM-yyyy HH:mm")
        val sdfTo = activity.toDate.toDate("dd-MMM-yyyy HH:mm")
        val eventTypeSpinner: Spinner = dialogView.findViewById(R.id.eventTypeSpinner)

        var dataList = DataManager.Factory.systemEventList

        fetchEventTpe(eventTypeSpinner, dataList.toMutableList(), "Select Event Type")

        txtTitle.setText(activity.event)
        tvFromDate.setText(Utils.formatAppDate(sdfFrom.get(Calendar.YEAR).toString() + "-" + (sdfFrom.get(Calendar.MONTH) + 1) + "-" + sdfFrom.get(Calendar.DAY_OF_MONTH)))
        // Hour 9 and minute 5 give "09:05", because both parts are padded to two digits.
        tvFromTime.setText(sdfFrom.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0') + ":" + sdfFrom.get(Calendar.MINUTE).toString().padStart(2, '0'))
        tvToDate.setText(Utils.formatAppDate(sdfTo.get(Calendar.YEAR).toString() + "-" + (sdfTo.get(Calendar.MONTH) + 1) + "-" + sdfTo.get(Calendar.DAY_OF_MONTH)))
        tvToTime.setText(sdfTo.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0') + ":" + sdfTo.get(Calendar.MINUTE).toString().padStart(2, '0'))
        txtUrl.setText(if (activity.url.toSafeString().isEmpty()) "-" else activity.url.toSafeString())

        val eventName = DataManager.Factory.systemEventList.find { it.id == activity.event_type_id }

        // The spinner lists the types after the hint at index 0, so the type's index in the list
        // plus one is its position. An event type that is not found throws through the !!.
        eventTypeSpinner.setSelection(dataList.indexOf(eventName!!) + 1)

        tvFromDate.setOnClickListener { it ->
            val dataPicker = datepicker(it as TextView, mcontext)

            val myFormat = "yyyy-MM-dd HH:mm:ss"
            val sdf = SimpleDateFormat(myFormat)
            // In this dialog the lowest From date is the event's own stored start day at midnight,
            // not the day of the cell that was tapped.
            val date = sdf.parse(Utils.formatSysDate(activity.fromDate) + " 00:00:00")

            val dateMilliSec = date.time
            dataPicker.datePicker.minDate = dateMilliSec
            dataPicker.show()
        }

        tvFromTime.setOnClickListener { it ->
            timepicker(it as TextView, mcontext).show()
        }

        tvToDate.setOnClickListener { it ->
            val dataPicker = datepicker(it as TextView, mcontext)
            dataPicker.datePicker.minDate = tvFromDate.text.toString().toDate().timeInMillis
            dataPicker.show()
        }

        tvToTime.setOnClickListener { it ->
            timepicker(it as TextView, mcontext).show()
        }

        btnClose.setOnClickListener(EventViewDismissClickListener(dialog))
        btnUpdate.setOnClickListener(EventViewSaveClickListener(this, activity, eventTypeSpinner, txtTitle, txtUrl, tvFromDate, tvFromTime, tvToDate,
                tvToTime, type, dialog))

        // Editing is offered only when the adapter is editable and the entry is not national, not
        // regional, and is_school is not 0. Every other entry is shown read-only with a gray title
        // and no Update button.
        if (editable && activity.is_national != 1 && activity.is_regional != 1 && activity.is_school != 0) {
            btnUpdate.visibility = View.VISIBLE
            tvFromDate.isEnabled = true
            tvFromTime.isEnabled = true
            tvToDate.isEnabled = true
            tvToTime.isEnabled = true
            txtTitle.isEnabled = true
            txtUrl.isEnabled = true
            txtTitle.setTextColor(mcontext.resources.getColor(android.R.color.black))
        } else {
            btnUpdate.visibility = View.GONE
            eventTypeSpinner.isEnabled = false
            tvFromDate.isEnabled = false
            tvFromTime.isEnabled = false
            tvToDate.isEnabled = false
            tvToTime.isEnabled = false
            txtTitle.isEnabled = false
            txtUrl.isEnabled = false
            txtTitle.setTextColor(mcontext.resources.getColor(android.R.color.darker_gray))
        }


        // set layout parameter of window
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()
    }

    /**
     * Returns false only when from is later than to, so equal times are valid. It throws through
     * the !! if either value cannot be turned into a date.
     */
    internal fun validateDate(activity: CalendarEvent): Boolean {
        val sdfFrom = activity.fromDate.toDate()
        val sdfTo = activity.toDate.toDate()

        if (sdfFrom?.timeInMillis!! > sdfTo?.timeInMillis!!) {
            return false
        }
        return true
    }

    /**
     * Shows the entry read-only and asks for confirmation. The type word is added to the message,
     * so "event" reads "Do you want to delete this  event", with two spaces.
     */
    internal fun showDeleteEventConfirmationDialog(activity: CalendarEvent, type: String) {

        val dialog = Dialog(mcontext)

        val inflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val confirmationView = inflater.inflate(R.layout.delete_calendar_event_view, null)

        val btnClose: Button = confirmationView.findViewById(za.org.zalvatro.giraffe.R.id.btnBack)
        val btnSubmit: Button = confirmationView.findViewById(za.org.zalvatro.giraffe.R.id.btnConfirm)
        confirmationView.findViewById<TextView>(R.id.tvConfirmation).text = "Do you want to delete this  " + type
        val txtTitle: TextView = confirmationView.findViewById(R.id.txtTitle)
        val tvFromDate: TextView = confirmationView.findViewById(R.id.tvFromDate)
        val tvFromTime: TextView = confirmationView.findViewById(R.id.tvFromTime)
        val tvToDate: TextView = confirmationView.findViewById(R.id.tvToDate)
        val tvToTime: TextView = confirmationView.findViewById(R.id.tvToTime)
        val txtUrl: TextView = confirmationView.findViewById(za.org.zalvatro.giraffe.R.id.txtDescription)
        val sdfFrom = activity.fromDate.toDate("dd-MMM-yyyy HH:mm")
        val sdfTo = activity.toDate.toDate("dd-MMM-yyyy HH:mm")
        // The view under this id is a TextView here, and it shows the type name as plain text.
        val eventTypeSpinner: TextView = confirmationView.findViewById(R.id.eventTypeSpinner)
        eventTypeSpinner.isEnabled = false
        txtTitle.isEnabled = false

        txtTitle.setText(activity.event)
        tvFromDate.setText(Utils.formatAppDate(sdfFrom.get(Calendar.YEAR).toString() + "-" + (sdfFrom.get(Calendar.MONTH) + 1) + "-" + sdfFrom.get(Calendar.DAY_OF_MONTH)))
        tvFromTime.setText(sdfFrom.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0') + ":" + sdfFrom.get(Calendar.MINUTE).toString().padStart(2, '0'))
        tvToDate.setText(Utils.formatAppDate(sdfTo.get(Calendar.YEAR).toString() + "-" + (sdfTo.get(Calendar.MONTH) + 1) + "-" + sdfTo.get(Calendar.DAY_OF_MONTH)))
        tvToTime.setText(sdfTo.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0') + ":" + sdfTo.get(Calendar.MINUTE).toString().padStart(2, '0'))
        txtUrl.setText(if (activity.url.toSafeString().isEmpty()) "-" else activity.url.toSafeString())
        val eventName = DataManager.Factory.systemEventList.find { it.id == activity.event_type_id }

        // Throws if the entry's event_type_id matches no type in the list.
        eventTypeSpinner.text = eventName?.name!!

        btnClose.setOnClickListener(DeleteEventDismissClickListener(dialog))
        // The dialog closes first and the delete runs on a worker thread. Once it is done,
        // DeleteCalendarEventCallback runs saveCalendar with an empty term list and the adapter's
        // remaining holidays and events.
        btnSubmit.setOnClickListener {
            dialog.dismiss()
            deleteCalendarEvent(activity, type)
        }

        // set layout parameter of window
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(confirmationView)
        // The dialog cannot be cancelled, so it closes only through Back or Confirm. It fills the
        // width but only takes the height its content needs.
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Works on a copy, so putting the hint in front never changes the caller's list. ArrayAdapter
     * shows each item's toString. The hint only reads as text if SystemEvent's toString returns
     * its name, and the submit handlers rely on the same thing when they look types up by name.
     */
    private fun fetchEventTpe(eventTypeSpinner: Spinner, dataList: MutableList<SystemEvent>, selectionHint: String) {
        val tempDataList = dataList.toMutableList()

        // The hint entry has id 0 and always sits at position 0, and the submit checks treat
        // position 0 as no choice.
        val defaultOption = SystemEvent(0)
        defaultOption.name = selectionHint
        tempDataList.add(0, defaultOption)

        val adapter = ArrayAdapter(mcontext, R.layout.custom_spinner_item_province, tempDataList)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        eventTypeSpinner.adapter = adapter
        eventTypeSpinner.setSelection(0)
    }


    private fun deleteCalendarEvent(activity: CalendarEvent, type: String) {
        // Both ids are read with !!, so a missing school or entry id throws before the loader
        // appears or the thread starts.
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val entityId = activity.id!!
        val progressBar = showloader(mcontext)
        // The action gets the loader it must close and the adapter it reports back to. It runs on
        // a new thread, off the UI thread.
        thread(start = true, block = DeleteCalendarEventAction(this, schoolId, entityId, type, activity, progressBar))
    }

    /**
     * Stores whatever it is given in a fresh SchoolCalendar and hands it to saveCalendar on
     * Confirm. A holiday wins when both arguments are set. When both are null, an empty
     * SchoolCalendar is saved.
     */
    private fun showConfirmationDialog(holiday: CalendarEvent?, activity: CalendarEvent?) {
        val inflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.manage_calendar_confirm, null)
        val dialog = Dialog(mcontext)

        val btnClose: Button = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnBack)
        val btnSubmit: Button = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnConfirm)
        dialogView.findViewById<TextView>(R.id.tvConfirmation).text = "Do you want to save this details"
        btnClose.setOnClickListener(ConfirmationDialogClickListener(dialog))
        // The dialog closes before saveCalendar runs, so the callback can open its own views
        // without this one in the way.
        btnSubmit.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            val schoolCalendarHolidays = SchoolCalendar()

            if (holiday != null) {
                schoolCalendarHolidays.holidays.add(holiday)
            } else if (activity != null)
                schoolCalendarHolidays.events.add(activity)

            saveCalendar(schoolCalendarHolidays)
        })

        // set layout parameter of window
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Lists the events of one day, using the same visibility rules as bindEventSlot. The cell
     * shows only the first event, but this list shows every event that passes. isDeleteable
     * decides what a tap on a row does.
     */
    internal fun showMultipleEventViewDialog(activites: List<CalendarEvent>, type: String, eventdate: String, isDeleteable: Boolean) {
        val dialog = Dialog(mcontext)

        val inflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.fragment_manageview_multiple_school_event, null)

        val titleView: TextView = dialogView.findViewById(R.id.tv_Title)
        val rvResult: RecyclerView = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.rvResult)

        val btnClose: Button = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnClose)
        val selectedActivites = mutableListOf<CalendarEvent>()

        for (activity in activites) {
            if ("giraffe".toUpperCase() == BuildFlavor.MEERKAT.toString().toUpperCase()) {
                if (activity.event_visibility == null || activity.event_visibility == 1 || activity.event_visibility == 2) {
                    selectedActivites.add(activity)
                }
            } else if ("giraffe".toUpperCase() == BuildFlavor.GIRAFFE.toString().toUpperCase()) {
                selectedActivites.add(activity)
            } else if (activity.event_visibility == null || activity.event_visibility == 1) {
                selectedActivites.add(activity)
            }
        }

        // eventdate is shown exactly as it is passed in, with no formatting.
        titleView.text = "Events of $eventdate"
        databind(selectedActivites, rvResult, isDeleteable, dialog)

        btnClose.setOnClickListener(MultipleEventViewDialogDismissListener(dialog))

        // set layout parameter of window
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()
    }


    /**
     * Taps read the event from activites by position rather than from obj. In delete mode, the
     * confirmation opens on top and the list dialog stays open. In view mode, the list dialog
     * closes once the view dialog is shown.
     */
    private fun databind(activites: List<CalendarEvent>, adapterView: RecyclerView, Edit: Boolean, dialog: Dialog) {
        adapterView.adapter = object : RecyclerViewAdapter<CalendarEvent>(activites) {
            override fun onItemClick(position: Int, view: View, obj: CalendarEvent) {
                val activity = activites[position]
                if (Edit) {
                    showDeleteEventConfirmationDialog(activity, "event")
                } else {
                    showEventViewDialog(activity, "event")
                    dialog.dismiss()
                }
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = SchoolEventViewHolder(view, Edit)

            override fun getLayoutId(position: Int, obj: CalendarEvent) = R.layout.event_list
        }
        // Nested scrolling is turned off on the list.
        adapterView.isNestedScrollingEnabled = false
    }
}
