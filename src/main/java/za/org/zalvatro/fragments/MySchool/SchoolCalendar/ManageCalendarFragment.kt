/*
 * Lets a user view and edit a school's term dates one month at a time. The fragment reads a
 * SchoolCalendar from its arguments and keeps a Calendar cursor. Each month arrow or term label
 * moves that cursor, fills the term start and end fields, highlights one of four term labels and
 * rebuilds the grid through databind. Submitting opens a confirmation dialog that copies the
 * edited dates into the term containing the cursor and saves the whole dataset on a background
 * thread; the grid adapter can start the same save. The saved result replaces dataset, and the
 * grid and a success dialog are then refreshed on the UI thread.
 */
package za.org.zalvatro.fragments.MySchool.SchoolCalendar

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.android.CalendarGridView
import za.org.zalvatro.common.android.SchoolCalendarGridViewAdapter
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolCalendar

class ManageCalendarFragment : Fragment(), View.OnClickListener {
    /**
     * Cursor that decides both the month drawn in the grid and which term is matched; it starts at
     * the current date and time.
     */
    private val calendar: Calendar = Calendar.getInstance(Locale.ENGLISH)
    private var root: View? = null
    /**
     * Filled from the "SchoolCalendar" argument in onViewCreated and replaced by the server's copy
     * after each save.
     */
    var dataset: SchoolCalendar? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_manage_school_calendar, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before fetchCalendarTerm, which reads the terms from dataset to fill the
        // fields and pick the highlighted label.
        dataset = arguments?.getParcelable("SchoolCalendar")
        fetchCalendarTerm()
        requireView().findViewById<TextView>(R.id.tvTermFrom).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTermTo).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.previous_month).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.next_month).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTerm1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTerm2).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTerm3).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTerm4).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.school_calnedar_for_year, calendar[Calendar.YEAR].toString())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> activity?.onBackPressed()
            // The picker is tied to the tapped field, and the confirmation later reads the picked
            // date back from that field's text.
            R.id.tvTermFrom, R.id.tvTermTo -> datepicker(v as TextView, activity!!).show()
            R.id.previous_month -> {
                // Adding months rolls the year as needed, so January minus one becomes December of
                // the year before; fetchCalendarTerm then refreshes the title with the new year.
                calendar.add(Calendar.MONTH, -1)
                fetchCalendarTerm()
            }
            R.id.next_month -> {
                calendar.add(Calendar.MONTH, 1)
                fetchCalendarTerm()
            }
            R.id.tvTerm1, R.id.tvTerm2, R.id.tvTerm3, R.id.tvTerm4 -> {
                // A label reading "Term 3" becomes " 3", then 3 after trim; toInt throws if the
                // label holds anything other than "Term" and a number.
                val term = (v as TextView).text.toString().replace("Term", "")
                fetchCalendarTerm(term.trim().toInt())
            }
            R.id.btnSubmit -> {
                showConfirmationDialog()
            }
        }
    }

    fun databind() {
        val dateFormat = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)
        requireView().findViewById<TextView>(R.id.display_current_date).text = dateFormat.format(calendar.time)

        // Six weeks of cells, starting on the first day of the week that holds the 1st of the month
        val cells = ArrayList<Date>()
        val mCal = calendar.clone() as Calendar
        mCal[Calendar.DAY_OF_MONTH] = 1
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so if the 1st falls on a Wednesday (4) the cursor
        // copy moves back 3 days to the Sunday before.
        mCal.add(Calendar.DAY_OF_MONTH, -(mCal[Calendar.DAY_OF_WEEK] - 1))
        // 42 cells make six rows of seven, enough for any month, because a month touches at most
        // six weeks.
        while (cells.size < 42) {
            cells.add(mCal.time)
            mCal.add(Calendar.DAY_OF_MONTH, 1)
        }
        // A missing dataset gives empty lists, so the grid still draws the bare month.
        val holidays = this.dataset?.holidays ?: ArrayList()
        val events = this.dataset?.events ?: ArrayList()
        // The lambda lets the adapter save an edited SchoolCalendar through saveCalendar.
        val adapter = SchoolCalendarGridViewAdapter(
            cells,
            calendar,
            holidays,
            events,
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
            activity!!, { cal -> saveCalendar(cal) }, true
        )
        requireView().findViewById<CalendarGridView>(R.id.calendar_grid).adapter = adapter
    }

    private fun fetchCalendarTerm() {
        // Picks the first term whose start and end, inclusive, surround the cursor's instant; null
        // when none does.
        val result = this.dataset?.terms?.firstOrNull { calendar.timeInMillis >= it.termStart.toDate().timeInMillis && calendar.timeInMillis <= it.termEnd.toDate().timeInMillis }
        requireView().findViewById<TextView>(R.id.tvTermFrom).text = result?.termStart
        requireView().findViewById<TextView>(R.id.tvTermTo).text = result?.termEnd
        requireView().findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.school_calnedar_for_year, calendar[Calendar.YEAR].toString())
        // With no match, indexOf(null) gives -1 and trm becomes 0; with no dataset the elvis gives
        // 0 and trm becomes 1, highlighting the first label.
        var trm = (this.dataset?.terms?.indexOf(result) ?: 0) + 1
        // All four labels are reset to white so that only the label chosen below stays green.
        requireView().findViewById<TextView>(R.id.tvTerm1).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<TextView>(R.id.tvTerm2).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<TextView>(R.id.tvTerm3).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<TextView>(R.id.tvTerm4).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        // The id is looked up by name, so trm 2 resolves to tvTerm2; only values 1 to 4 name one
        // of the labels.
        root?.findViewById<TextView>(resources.getIdentifier("tvTerm$trm", "id", activity?.packageName.toString()))
            ?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.green_100))

        // The grid is rebuilt last so that it reflects the cursor after any month change.
        databind()
    }

    /**
     * Handles a tapped term label; termIndx is 1-based, matching the number in the label's text.
     */
    private fun fetchCalendarTerm(termIndx: Int) {
        requireView().findViewById<TextView>(R.id.tvTerm1).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<TextView>(R.id.tvTerm2).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<TextView>(R.id.tvTerm3).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        requireView().findViewById<TextView>(R.id.tvTerm4).setBackgroundColor(
            ContextCompat.getColor(
                activity!!,
                R.color.white_color
            )
        )
        root?.findViewById<TextView>(resources.getIdentifier("tvTerm$termIndx", "id", activity?.packageName.toString()))
            ?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.green_100))
        // Label 1 maps to list index 0; get throws if the list holds fewer terms than the label
        // number.
        val term = this.dataset?.terms?.get(termIndx - 1)
        requireView().findViewById<TextView>(R.id.tvTermFrom).text = term?.termStart
        requireView().findViewById<TextView>(R.id.tvTermTo).text = term?.termEnd
        requireView().findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.school_calnedar_for_year, calendar[Calendar.YEAR].toString())
        // calendar moves to the term's first day, so the grid shows the month the term starts in
        // and the confirmation finds this term. The year is left unchanged.
        val start = term?.termStart?.toDate()
        // With no dataset or no start date, the fields are cleared but the cursor and grid stay as
        // they were.
        if (start != null) {
            // The time of day already on the cursor is kept, since set only changes year, month
            // and day.
            calendar.set(calendar[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH])
            databind()
        }
    }

    /**
     * The parameter shadows the calendar field, so inside this method calendar means the
     * SchoolCalendar being saved.
     */
    private fun saveCalendar(calendar: SchoolCalendar) {
        // Throws if the current school has no id, before any loader is shown.
        val schoolId = DataManager.schoolInstance.id!!
        val pd = activity?.showloader()
        // The repository call runs off the main thread; its callback receives the saved calendar.
        thread {
            // The callback turns server dates into display formats, reformatting events and
            // holidays from "yyyy-MM-dd HH:mm:ss" to "dd-MMM-yyyy HH:mm"; cal!! throws if the
            // callback gets null.
            DataFacade(activity).schoolRepository.saveCalendar(schoolId, calendar) { cal ->
                cal!!.terms.forEach { term ->
                    term.termEnd = Utils.formatAppDate(term.termEnd)
                    term.termStart = Utils.formatAppDate(term.termStart)
                }
                cal.events.forEach { item ->
                    item.fromDate = Utils.formatDate(item.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    item.toDate = Utils.formatDate(item.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                }

                cal.holidays.forEach { item ->
                    item.fromDate = Utils.formatDate(item.fromDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                    item.toDate = Utils.formatDate(item.toDate, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")
                }
                // Assigned on the background thread and read only after the post below runs on the
                // UI thread.
                dataset = cal
                // View work must run on the main thread; if the fragment has lost its activity,
                // the refresh and dialog are skipped.
                activity?.runOnUiThread {
                    databind()
                    showSuccessDialog()
                }
            }
            // Dismissed as soon as saveCalendar returns on this thread.
            pd?.dismiss()
        }
    }

    private fun showConfirmationDialog() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = inflater.inflate(R.layout.manage_calendar_confirm, null)
        val mBuilder = Dialog(activity!!)
        val btnClose = mView.findViewById<Button>(R.id.btnBack)
        val btnConfirm = mView.findViewById<Button>(R.id.btnConfirm)
        val tvConfirm = mView.findViewById<TextView>(R.id.tvConfirmation)
        // Matched the same way as in fetchCalendarTerm; tapping a term label moves the cursor to
        // that term's start, so this finds the same term.
        val calendarTerm =
            this.dataset?.terms?.firstOrNull { calendar.timeInMillis >= it.termStart.toDate().timeInMillis && calendar.timeInMillis <= it.termEnd.toDate().timeInMillis }
        tvConfirm.text = getString(R.string.please_confirm_calendar, calendarTerm?.term)
        btnClose.setOnClickListener {
            mBuilder.dismiss()
        }

        btnConfirm.setOnClickListener {
            mBuilder.dismiss()
            // The term object lives inside dataset, so changing it in place puts the edits into
            // the save below; when no term matches, nothing is copied but dataset is still saved,
            // and dataset!! throws if it is missing.
            calendarTerm?.termStart = requireView().findViewById<TextView>(R.id.tvTermFrom).text.toString()
            calendarTerm?.termEnd = requireView().findViewById<TextView>(R.id.tvTermTo).text.toString()
            saveCalendar(this.dataset!!)
        }
        // The window attributes are copied and then widened; the later setLayout sets the height
        // to WRAP_CONTENT, leaving a full-width dialog that is only as tall as its content.
        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(mBuilder.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView.
        mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBuilder.setContentView(mView)
        // Back and outside taps are ignored, so only the dialog's buttons close it.
        mBuilder.setCancelable(false)
        mBuilder.window?.attributes = wmlp
        mBuilder.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        mBuilder.show()
    }

     /**
      * Runs after a save with the new dataset; the term is matched against the cursor, and the
      * message gets an empty name when no term contains it.
      */
     fun showSuccessDialog() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = inflater.inflate(R.layout.manage_calendar_success, null)
        val mBuilder = Dialog(activity!!)
        val btnClose = mView.findViewById<Button>(R.id.btnClose)
        val tvConfMsg = mView.findViewById<TextView>(R.id.tvMessage)
        val calendarTerm =
            this.dataset?.terms?.firstOrNull { calendar.timeInMillis >= it.termStart.toDate().timeInMillis && calendar.timeInMillis <= it.termEnd.toDate().timeInMillis }
        val term = calendarTerm?.term ?: ""
        tvConfMsg.text = getString(
            R.string.your_calendar_has_been_updated,
            term
        )
        btnClose.setOnClickListener {
            mBuilder.dismiss()
        }
        // Same window setup as the confirmation dialog: full width, content height, centred, with
        // no title.
        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(mBuilder.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER
        mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBuilder.setContentView(mView)
        mBuilder.setCancelable(false)
        mBuilder.window?.attributes = wmlp
        mBuilder.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        mBuilder.show()
    }
}
