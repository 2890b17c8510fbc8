/*
 * Lets the user pick a class, then loads that class's learners and opens the action page. When the
 * view is created, it clears the DataManager selections other than the school and fills the
 * spinner from DataManager.classInfoList, with a placeholder at position 0. Pressing next rejects
 * the placeholder and stores the chosen ClassInfo in DataManager. It then builds
 * DataManager.learnerSearchResults on a background thread before loading SelectActionFragment,
 * while back is handed to the activity.
 */
package za.org.zalvatro.fragments.MySchool.UpdateClass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.activity.HomeScreen

class SelectClassFragment: Fragment(), View.OnClickListener {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.select_class, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Clears DataManager state other than the school, so an earlier class or learner choice does
    // not carry into this screen.
    DataManager.resetAllExceptSchool()
    fetchClasses()
    requireView().findViewById<Button>(R.id.btnNext).apply {
      setOnClickListener(this@SelectClassFragment)
    }
    requireView().findViewById<Button>(R.id.btnBack).apply {
      setOnClickListener(this@SelectClassFragment)
    }
  }

  override fun onClick(v: View?) {
    // Runs on every click, back included, before any new class is stored.
    DataManager.resetAllExceptSchool()
    when(v?.id) {
      za.org.zalvatro.giraffe.R.id.btnNext -> {
        // validation
        val spinner = requireView().findViewById<Spinner>(R.id.spinner_assign_class)
        // Position 0 is the placeholder inserted by fetchClasses, so it counts as no choice made.
        if(spinner.selectedItemPosition == 0){
          Toast.makeText(activity, getString(R.string.please_select_class), Toast.LENGTH_SHORT).show()
        }else{
          val classSelected = requireView().findViewById<Spinner>(R.id.spinner_assign_class).selectedItem as ClassInfo
          DataManager.classInfoInstance = classSelected
          fetchLearners()
        }
      }
      za.org.zalvatro.giraffe.R.id.btnBack -> {
        activity?.onBackPressed()
      }
    }
  }

  /**
   * Fills the class spinner with the known classes,
   * preceded by a "select class" placeholder entry.
   */
  private fun fetchClasses(){
    // The list is copied, so adding the placeholder leaves DataManager.classInfoList unchanged.
    val data = DataManager.classInfoList.toMutableList()
    data.add(0, ClassInfo("0").apply {
      name = getString(R.string.select_class)
    })
    val ad: ArrayAdapter<ClassInfo> = ArrayAdapter<ClassInfo>(activity!!, R.layout.custom_spinner_item, data)
    ad.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
    val classSpinner = requireView().findViewById<Spinner>(R.id.spinner_assign_class)
    classSpinner.adapter = ad
  }

  /**
   * Loads the current, non-temporary learners of the selected class
   * in the background and then opens the action page.
   */
  private fun fetchLearners(){
    // Both ids are asserted non-null, so a missing school or class id throws here.
    val schoolId = DataManager.schoolInstance.id!!
    val classId = DataManager.classInfoInstance.id!!

    val progressDialog = activity?.showloader()

    thread(true) {
      DataFacade(activity).learnerRepository.run {
        // The callback keeps learners whose class_id matches and who are neither temporary nor
        // graduated, then sorts them by lower-cased first name; a null first_name throws.
        findLearners(schoolId){ learners ->
          DataManager.learnerSearchResults = learners
            .filter { it.class_id == classId } // get learners in the selected class
            .filter { it.is_temporary == false.toInt() && it.is_graduated == false.toInt() }
            .sortedBy { it.first_name!!.toLowerCase() }
          // Dates are reformatted in place on the stored learner objects.
          for (learner in DataManager.learnerSearchResults){
            learner.date_of_birth = Utils.formatAppDate(learner.date_of_birth)
            learner.enrolled_at = Utils.formatAppDate(learner.enrolled_at)
            learner.started_on = Utils.formatAppDate(learner.started_on)
          }
          val selectActionFragment = SelectActionFragment()
          // The page is opened only inside the callback, after the results are stored.
          HomeScreen.homeScreen?.loadPage(selectActionFragment, "School")
        }
      }
      // The loader is dismissed on the worker thread once findLearners returns.
      progressDialog?.dismiss()
    }
  }
}
