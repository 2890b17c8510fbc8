/*
 * Lets the user record why a staff member was absent, and saves that reason. When the view is
 * created, databind fills the screen from the DataManager.staffAttendanceList entry whose staffId
 * matches the "staff_id" argument. The submit button and the radio options are routed to onClick,
 * where options 1 to 9 lock the comment box and option 10 unlocks it. On submit, the checked
 * option's text (or the comment text when the option is "other") goes to the staff repository on a
 * worker thread. Its callback writes the reason back into the shared list and navigates back.
 */
package za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.setReadOnly
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager

class ReasonFragment : Fragment(), View.OnClickListener {
    /**
     * Kept so that onViewCreated and databind can look up the radio options by their generated
     * resource ids.
     */
    private var root: View? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.my_staff_attendance2, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        // rd_option1..rd_option10 are looked up by resource name
        for (x in 1..10) {
            // Only the options that the layout actually contains get the click listener.
            if (root?.findViewById<RadioButton>(
                    resources.getIdentifier(
                        "rd_option$x",
                        "id",
                        activity?.packageName
                    )
                ) != null
            ) {
                root?.findViewById<RadioButton>(
                    resources.getIdentifier(
                        "rd_option$x",
                        "id",
                        activity?.packageName
                    )
                )?.setOnClickListener(this)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSubmit -> {
                val rad = requireView().findViewById<RadioGroup>(R.id.rd_answer)
                // If no option is checked, the group reports no checked id, this lookup yields
                // null, and the submit is abandoned on the next line.
                val selectedRadio = rad.findViewById<RadioButton>(
                    requireView().findViewById<RadioGroup>(R.id.rd_answer)
                        .checkedRadioButtonId
                )
                val reason = selectedRadio?.text?.toString() ?: return
                // Picking "other" sends the free-text comment instead of the label, even when that
                // comment is empty.
                if (reason == getString(R.string.other)) {
                    val txtComment = requireView().findViewById<EditText>(R.id.txt_comment)
                    markStaffAbsent(txtComment.text.toString())
                } else {
                    markStaffAbsent(reason)
                }

            }
            R.id.rd_option1, R.id.rd_option2, R.id.rd_option3, R.id.rd_option4, R.id.rd_option5, R.id.rd_option6, R.id.rd_option7, R.id.rd_option8, R.id.rd_option9 -> {
                val txtComment = requireView().findViewById<EditText>(R.id.txt_comment)
                // Any fixed reason locks the comment box, so only the free-text option accepts
                // typed input.
                txtComment.setReadOnly(true, 0)
            }
            R.id.rd_option10 -> {
                val txtComment = requireView().findViewById<EditText>(R.id.txt_comment)
                txtComment.setReadOnly(false, 1)
            }
            else -> {
            }
        }
    }

    private fun databind() {
        // Both the argument and a matching attendance record are required; a missing one throws
        // here and the screen fails to bind.
        val staffId = arguments?.getString("staff_id")!!
        val attendanceRecord = DataManager.staffAttendanceList.find {
            it.staffId == staffId
        }!!

        requireView().findViewById<TextView>(R.id.tv_screen_title).text = getString(
            R.string.please_select_the_reason_why_staff_was_absent,
            "${attendanceRecord.staff_first_name} ${attendanceRecord.staff_last_name}",
            Utils.formatAppDate(attendanceRecord.day_of_attendance_past.toSafeString()).toString()
        )
        requireView().findViewById<EditText>(R.id.txt_comment).setText(attendanceRecord.absent_reason_past.toSafeString())

        // Only options 1 to 9 are compared, so the free-text option is never preselected. For
        // example, a past reason equal to rd_option3's label checks that option and clears the
        // comment, while an unmatched past reason stays in the comment box.
        for (x in 1..9) {
            val rd_option = root?.findViewById<RadioButton>(
                resources.getIdentifier(
                    "rd_option$x", "id", activity?.packageName
                )
            )
            if (rd_option?.text.toString() == attendanceRecord.absent_reason_past.toSafeString()) {
                rd_option?.isChecked = true
                requireView().findViewById<EditText>(R.id.txt_comment).setText("")
                val txtComment = requireView().findViewById<EditText>(R.id.txt_comment)
                txtComment.setReadOnly(true, 0)
                break
            }
        }
    }

    private fun markStaffAbsent(reason: String) {
        // Throws if no school is loaded, before any loader is shown or request is made.
        val school_id = DataManager.schoolInstance.id!!

        val staffId = arguments?.getString("staff_id")!!
        val attendanceRecord = DataManager.staffAttendanceList.find {
            it.staffId == staffId
        }

        val day_of_attendance_past = attendanceRecord?.day_of_attendance_past!!

        //show loader
        val loader = activity?.showloader()

        // The repository call runs off the UI thread, and the loader is dismissed on this worker
        // thread once that call returns.
        thread {
            DataFacade(activity).staffRepository.markStaffAbsent(
                school_id,
                staffId,
                reason,
                day_of_attendance_past
            ) {

                // Updating the shared record lets earlier screens show the new reason after
                // navigating back.
                val attendanceRecord = DataManager.staffAttendanceList.find {
                    it.staffId == staffId
                }!!
                attendanceRecord.absent_reason_past = reason

                // Navigation touches the UI, so it is posted to the UI thread from this callback.
                activity?.runOnUiThread { activity?.onBackPressed() }
            }

            //dismiss loader
            loader?.dismiss()
        }
    }
}
