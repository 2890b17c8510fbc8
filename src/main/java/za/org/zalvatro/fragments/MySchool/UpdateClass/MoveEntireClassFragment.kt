/*
 * Lets the user move every learner in the current class, either into another class picked from a
 * spinner or out to graduated, and confirms the choice first. The current class comes from
 * Factory.classInfoInstance and the learners from Factory.learnerSearchResults, and both are read
 * again at each step. Next opens a confirm dialog. Confirm starts a worker thread that calls the
 * class repository. The repository callback shows a success dialog on the UI thread, and closing
 * that dialog pops the back stack to the "School" entry.
 */
package za.org.zalvatro.fragments.MySchool.UpdateClass

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager.Factory
import za.org.zalvatro.data.models.ClassInfo

class MoveEntireClassFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.move_entire_class, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Both helpers find their views through requireView, which only works once onCreateView
        // has returned a view, so they run here and not earlier.
        databind()
        val spinner_assign_class = requireView().findViewById<Spinner>(R.id.spinner_assign_class)
        fetchClasses(spinner_assign_class)
        val btnBack = requireView().findViewById<Button>(R.id.btnBack)
        btnBack.setOnClickListener(this)
        val btnNext = requireView().findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener(this)


    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btnNext -> {


                // The cast holds even when nothing real is chosen, because the placeholder at
                // position 0 is also a ClassInfo.
                val classinfo =
                        requireView().findViewById<Spinner>(R.id.spinner_assign_class).selectedItem as ClassInfo
                val rd_move_options = requireView().findViewById<RadioGroup>(R.id.rd_move_options)

                // Any other checked id falls to the graduated branch, including -1 when no radio
                // button is checked.
                when (rd_move_options.checkedRadioButtonId) {

                    R.id.rd_option_class -> {
                        val spinner_asign_class =
                                requireView().findViewById<Spinner>(R.id.spinner_assign_class)
                        // Position 0 is the "select class" placeholder
                        if (spinner_asign_class.selectedItemPosition == 0) {
                            Toast.makeText(
                                    activity,
                                    getString(R.string.please_select_class),
                                    Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            showConfirmDialog(classinfo)
                        }
                    }
                    else -> {
                        showConfirmDialog(null)
                    }


                }

            }
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }


    private fun databind() {
        val currclass = requireView().findViewById<TextView>(R.id.tv_class_name)
        currclass.text = Factory.classInfoInstance.name
        val tv_total_learner_numbers: TextView =
                requireView().findViewById(R.id.tv_class_details)
        // The learner count is passed as a string, so 30 search results fill the format argument
        // with "30".
        tv_total_learner_numbers.text =
                getString(
                        R.string.age_group_and_total_learners,
                        Factory.learnerSearchResults.size.toString()
                )
    }

    // A null class means the whole class is moved to graduated
    private fun showConfirmDialog(classinfo: ClassInfo?) {
        val dialog = Dialog(activity!!)
        val inflater = activity?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val view: View = inflater.inflate(R.layout.myschool_update_class_4, null)
        val tv_title = view.findViewById<View>(R.id.tvTitle) as TextView
        val tv_class_name = view.findViewById<View>(R.id.tv_classname) as TextView
        val tv_class_details = view.findViewById<View>(R.id.tv_classdetails) as TextView
        val btnback = view.findViewById<TextView>(R.id.btnBack)
        val btnconfirm = view.findViewById<TextView>(R.id.btnConfirm)

        // The details line is hidden, so the dialog shows only the title and the single action
        // sentence.
        tv_class_details.visibility = View.GONE
        tv_title.text = "Please confirm action."

        if (classinfo == null) {
            tv_class_name.text = "Move entire class to graduated"

        } else {
            tv_class_name.text = "Move entire class from ${Factory.classInfoInstance.name} to the ${classinfo.name}"
        }





        btnconfirm.setOnClickListener {

            // The confirm dialog is dismissed before the work starts, so the loader is the only
            // dialog left on screen while the call runs.
            dialog.dismiss()

            when (classinfo) {
                null -> {
                    moveClassAsGraduate(getString(R.string.your_class_has_been_graduated))
                }
                else -> {
                    // The target is read again from the spinner at confirm time rather than taken
                    // from the classinfo parameter.
                    val assigned_class_info =
                            requireView().findViewById<Spinner>(R.id.spinner_assign_class).selectedItem as ClassInfo
                    moveLearnersOthetClass(
                            assigned_class_info,
                            getString(R.string.your_class_has_been_updated)
                    )
                }
            }
        }

        btnback.setOnClickListener {
            dialog.dismiss()

        }

        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        // The dialog's current attributes are copied first, so that only width, height and gravity
        // change.
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        // Android needs window features to be requested before setContentView, so these two calls
        // must stay in this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Back presses and taps outside do not close the dialog, so only its two buttons can
        // dismiss it.
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        // This runs after the attributes are applied, so it replaces their height: the window ends
        // full width with its height wrapped to the content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }


    private fun fetchClasses(spinner_assign_class: Spinner) {


        val allclass = Factory.classInfoList.toMutableList()
        // remove matches by equals and drops only the first match, so the current class cannot be
        // chosen as its own target.
        allclass.remove(Factory.classInfoInstance)

        // The placeholder goes at index 0. For a list [A, B, C] with B as the current class, the
        // spinner shows [select, A, C], and position 0 is refused in onClick.
        val select_class = ClassInfo("0")
        select_class.name = getString(R.string.select_class)
        allclass.add(0, select_class)

        // ArrayAdapter shows each ClassInfo by calling its toString.
        val adapter: ArrayAdapter<ClassInfo> = ArrayAdapter<ClassInfo>(
                activity!!,
                R.layout.custom_spinner_item,
                allclass

        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        spinner_assign_class.adapter = adapter
    }

    private fun moveClassAsGraduate(mssg: String) {

        // The !! throws if the school has no id, and this happens before the loader or the thread
        // starts.
        val schoolid: Int = Factory.schoolInstance.id!!
        val loader: Dialog? = activity?.showloader()

        // The repository call runs off the main thread. Its callback posts showSuccessDialog back
        // to the UI thread, because that method builds views, and it does nothing if the fragment
        // has lost its activity.
        thread(start = true) {
            DataFacade(activity)
                    .classRepository
                    .MarkLearnerAsGraduate(schoolid, Factory.learnerSearchResults) {
                        activity?.runOnUiThread { showSuccessDialog(mssg) }
                    }
            // The loader is closed once the repository call returns on the worker thread, whether
            // or not the callback has run.
            loader?.dismiss()
        }

    }


    private fun moveLearnersOthetClass(classinfo: ClassInfo, mssg: String) {

        val schoolid: Int = Factory.schoolInstance.id!!
        // The placeholder can't reach here, because the class option refuses spinner position 0
        // before the confirm dialog opens.
        val classid: String = classinfo.id!!
        val loader: Dialog? = activity?.showloader()

        thread(start = true) {
            DataFacade(activity)
                    .classRepository
                    .moveClassLearners(schoolid, classid, Factory.learnerSearchResults) {
                        activity?.runOnUiThread { showSuccessDialog(mssg) }
                    }
            loader?.dismiss()
        }

    }


    fun showSuccessDialog(mssg: String) {
        val dialog = Dialog(activity!!)
        val inflater =
                activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The message passed in is either the "updated" or the "graduated" string, depending on
        // which move ran.
        val musicInflate: View = inflater.inflate(R.layout.myschool_update_class_5, null)
        val btnbClose = musicInflate.findViewById<TextView>(R.id.btnClose)
        val tv_wellone_message = musicInflate.findViewById<TextView>(R.id.tv_welldone_message)
        tv_wellone_message.text = mssg


        btnbClose.setOnClickListener {
            dialog.dismiss()
            // The flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "School" entry and
            // everything above it are removed.
            activity?.supportFragmentManager?.popBackStack("School", 1)
        }

        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(musicInflate)
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }


}
