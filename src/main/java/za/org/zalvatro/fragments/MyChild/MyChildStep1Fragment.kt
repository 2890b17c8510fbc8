/*
 * Lists the current parent's learners so one can be picked to open either their profile or their
 * ECD centre screen, depending on the "goto" argument. Learners are loaded on a worker thread and
 * kept in the shared DataManager.Factory.learnerSearchResults list, which the RecyclerView adapter
 * then reads. Once learners are found, the first learner's school data lists are loaded into
 * DataManager.Factory. A click loads the clicked learner's school lists and then hands the learner
 * id to the next fragment through HomeScreen.
 */
package za.org.zalvatro.fragments.MyChild

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep3Fragment
import za.org.zalvatro.holders.LearnerListViewHolder

class MyChildStep1Fragment : Fragment() {

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_child_step1, container, false)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any "goto" value other than "profile" or "ecd_center" leaves the layout's own subtitle
        // in place.
        var param = arguments?.getString("goto")

        if(param == "profile") {
            requireView().findViewById<TextView>(R.id.tv_sub_title).text = getString(R.string.click_on_a_learner_name_to_view_profile)
        } else if(param == "ecd_center"){
            requireView().findViewById<TextView>(R.id.tv_sub_title).text = getString(R.string.click_on_a_learner_name_to_view_ecd_centre)
        }

        // Clears the shared list before loading, so results left by an earlier screen are not
        // shown while this fetch is in progress.
        DataManager.Factory.learnerSearchResults= ArrayList();

        fetchLearners();

    }


    /**
     * Loads learners whose parent is CurrentUser.id and then binds the list. The loader dialog is
     * dismissed on the worker thread once findLearnersByParent returns.
     */
    private fun fetchLearners(){

        val parentId = CurrentUser.id;
        val dlg = activity?.let { showloader(it) }
        thread{
            val db = DataFacade(activity)
            db.learnerRepository.findLearnersByParent(parentId){
                m_searchResults-> run {
                    // Only permanent, active learners are listed
                    val awaitingLearner = m_searchResults.filter { e-> (e.is_temporary==false.toInt() && e.is_active==true.toInt()) };
                    // Sorting on lowercase names puts "Adam" before "zoe"; a plain sort would put
                    // "Zoe" before "adam".
                    DataManager.Factory.learnerSearchResults = awaitingLearner.sortedBy { it.first_name.toLowerCase() }

                    // Dates are overwritten in place on the shared Learner objects, so each later
                    // reader gets the app's display format.
                    for(learner in  DataManager.Factory.learnerSearchResults){
                        learner.date_of_birth = Utils.formatAppDate(learner.date_of_birth);
                        learner.enrolled_at = Utils.formatAppDate(learner.enrolled_at);
                        learner.started_on = Utils.formatAppDate(learner.started_on);
                    }

                    // The Toast and the RecyclerView must be touched on the UI thread, not on the
                    // worker thread running this callback.
                    activity?.runOnUiThread {
                        if(DataManager.Factory.learnerSearchResults.isEmpty()){
                            Toast.makeText(activity,"No learner found for the selected criteria",Toast.LENGTH_SHORT).show()
                        } else {
                            // The school lists are taken from the first learner after sorting;
                            // school_id must be non-null or this throws.
                            fetchDataLists(DataManager.Factory.learnerSearchResults.first().school_id!!);
                            databind()
                        }


                    }
                }
            }
            dlg?.dismiss();
        }

    }
    /**
     * Builds an adapter over the shared learner list, using one row layout for every item.
     */
    internal fun databind() {

        val adapter = object : RecyclerViewAdapter<Learner>(DataManager.Factory.learnerSearchResults) {
            override fun getViewHolder(v: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerListViewHolder(v)
            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                return R.layout.learners_list_item
            }

            override fun onItemClick(position: Int, v: View, obj: Learner) {
                // Resets the shared Learner instance so the next screen does not start from data
                // left by a previously viewed learner.
                DataManager.Factory.resetInstance(Learner::class.java)
                display(obj.id!!,obj.school_id!!)
            }
        }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_learners_list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

    }

    /**
     * The school lists are reloaded for the clicked learner's school, which may differ from the
     * first learner's school. If "goto" matches neither branch, only the lists are loaded and no
     * navigation happens.
     */
    private fun display(id:String,schoolId:Int){
        var param = arguments?.getString("goto")
        fetchDataLists(schoolId);

        if(param == "profile") {
            displayLearner(id, schoolId)
        } else if(param == "ecd_center"){
            displayLearnerECDCenter(id,schoolId)
        }

    }

    private fun displayLearner(id:String,schoolId:Int){
        // The shared school id is set before navigating so the next screen sees the clicked
        // learner's school.
        DataManager.Factory.schoolInstance.id = schoolId
        val learnerSearchScreen = ViewLearnerStep3Fragment()
        val bundle = Bundle()
        bundle.putString("learner_id", id)
        learnerSearchScreen.arguments = bundle
        HomeScreen.homeScreen?.loadPage(learnerSearchScreen)
    }

    private fun displayLearnerECDCenter(id:String,schoolId:Int){
        DataManager.Factory.schoolInstance.id = schoolId
        val learnerSearchScreen = MyChildECDCentreStep1Fragment()
        val bundle = Bundle()
        bundle.putString("learner_id", id)
        // Unlike the profile screen, the ECD centre screen also receives the school id in its
        // arguments.
        bundle.putInt("school_id", schoolId)
        learnerSearchScreen.arguments = bundle
        HomeScreen.homeScreen?.loadPage(learnerSearchScreen)
    }


    /**
     * Loads the class, age group, location, race type and relationship lists for one school on a
     * worker thread. A null result shows the offline confirmation and leaves the previous lists
     * unchanged.
     */
    internal fun fetchDataLists(schoolId:Int){

        val dlg = activity?.let{showloader(it);};
        thread{
            val db = DataFacade(activity)
            db.schoolRepository.getDataLists(schoolId) { lists ->
                if (lists == null) {
                    activity?.let { showOfflineConfirmation(it) }
                } else {
                    DataManager.Factory.classInfoList = lists.classes
                    DataManager.Factory.ageGroupInfoList = lists.ageGroups;
                    DataManager.Factory.countryList = lists.countries;
                    DataManager.Factory.provinceList = lists.provinces;
                    DataManager.Factory.regionList = lists.regions;
                    DataManager.Factory.cityList = lists.cities;
                    DataManager.Factory.raceTypeList = lists.raceTypes;
                    DataManager.Factory.learnerRelationshipList = lists.learnerRelationships;
                }

            }
            dlg?.dismiss();
        }

    }



}
