/*
 * Screen for adding a class to the current school: the user types a name, confirms it in a dialog,
 * and the class is saved on a background thread. Control runs from btnNext to
 * showConfirmationDialog, then on confirm to addClass. The repository callback appends the saved
 * ClassInfo to DataManager.Factory.classInfoList and posts showSuccessDialog to the UI thread. The
 * success dialog either pops back to the "School" back-stack entry or opens a fresh copy of this
 * fragment. The school id is read from DataManager.Factory.schoolInstance, which must be set
 * before a save.
 */
package za.org.zalvatro.fragments.MySchool.AddClass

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
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.activity.HomeScreen

class AddClassFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.add_class, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() is safe here because onCreateView has already returned the inflated
        // layout; both buttons route to onClick.
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so the click is ignored.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btnNext -> showConfirmationDialog()
        }
    }

    private fun addClass() {
        // The name is read again at save time rather than taken from the dialog; an empty name is
        // passed through unchecked.
        val txt_class_name = (requireView().findViewById<EditText>(R.id.txt_class_name)).text.toString()
        val classInfo = ClassInfo(name = txt_class_name)
        // The !! throws a NullPointerException on the UI thread, before any work starts, if the
        // school has no id.
        val id = DataManager.Factory.schoolInstance.id!!
        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).classRepository.addClass(classInfo, id) { classInfo ->
                DataManager.Factory.classInfoList = (DataManager.Factory.classInfoList).toMutableList().apply{add(classInfo)}.toList()
                // This callback sits inside the worker thread's block, so the dialog is posted to
                // the UI thread instead of shown directly.
                activity?.runOnUiThread { showSuccessDialog() }
            }
            dialog?.dismiss()
        }
    }

    private fun showConfirmationDialog() {
        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflater.inflate(R.layout.myschool_add_class_2, null)
        val dialog = Dialog(activity!!)
        val btn_back = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnBack) as Button
        val btn_confirm = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnConfirm) as Button
        val tv_classname = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.tv_classname) as TextView
        // The dialog echoes the current text so the user can check the name before saving.
        val txt_class_name = (requireView().findViewById<EditText>(R.id.txt_class_name)).text.toString()
        tv_classname.text = txt_class_name

        btn_back.setOnClickListener {
            dialog.dismiss()
        }

        // The confirmation dialog is closed first, so only the loader and then the success dialog
        // stay on screen.
        btn_confirm.setOnClickListener {
            dialog.dismiss()
            addClass()
        }

        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        // The window's attributes are copied so that only size and gravity change. setLayout below
        // then sets the height back to WRAP_CONTENT, so the final height wraps the content.
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        // The dialog is not cancelable, so only its buttons close it.
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog.show()
    }

    private fun showSuccessDialog() {
        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflater.inflate(R.layout.myschool_add_class_3, null)
        val dialog = Dialog(activity!!)
        val btn_close = dialogView.findViewById(za.org.zalvatro.giraffe.R.id.btnClose) as Button
        val btn_another = dialogView.findViewById(R.id.btnAnother) as Button

        btn_close.setOnClickListener {
            dialog.dismiss()
            // POP_BACK_STACK_INCLUSIVE also removes the entry named "School", not just the entries
            // above it.
            activity?.supportFragmentManager?.popBackStack("School", FragmentManager.POP_BACK_STACK_INCLUSIVE)

        }

        btn_another.setOnClickListener {
            dialog.dismiss()
            // The new fragment is loaded under the same "School" tag; if HomeScreen.homeScreen is
            // null, nothing is loaded.
            HomeScreen.homeScreen?.loadPage(AddClassFragment(), "School")
        }

        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog.show()
    }
}
