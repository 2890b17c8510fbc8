/*
 * Lets the user upload the changes saved on the device and then refresh the local copies, one area
 * at a time: child, learners, staff, business or school. An area button clears datasets, and a
 * fetch helper fills it with OfflineDataset entries and opens the sync dialog, whose list is bound
 * to that same list. Start creates a ProgressAsyncTask. The task walks the datasets in the
 * background and sends each to a sync routine, which uploads pending rows, re-downloads server
 * data and adds its share of progress to the dataset. A finished run shows a success prompt and
 * stamps the area's last-synced time, chosen through the Start button's tag, while Stop cancels
 * the task and shows a cancel prompt. The fields progressTask, btnClose, btnSync and rvList are
 * shared by the dialog, the task and the Sync callbacks, and each new dialog or run replaces them.
 */
package za.org.zalvatro.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import kotlin.math.ceil
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.OfflineSync
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.OfflineDataset
import za.org.zalvatro.data.repositories.OfflineRepository.BusinessData
import za.org.zalvatro.data.repositories.OfflineRepository.LearnerData
import za.org.zalvatro.data.repositories.OfflineRepository.SchoolData
import za.org.zalvatro.data.repositories.OfflineRepository.StaffData
import java.util.Calendar

/**
 * The fragment is its own click listener, so the home button and every area button wired in
 * onViewCreated end up in onClick.
 */
class ManualSyncFragment : Fragment(), View.OnClickListener {

    /**
     * btnClose, btnSync and rvList point into the most recently built sync dialog; showSyncDialog
     * reassigns them, and the task and the success prompt read them later.
     */
    private var btnClose: Button?=null
    private var btnSync: Button?=null
    private var rvList: RecyclerView?=null
    /**
     * Holds the current sync run, or null when none has been built for the open dialog; every sync
     * routine checks it for null or cancellation before each remote call.
     */
    var progressTask: ProgressAsyncTask?=null

    /**
     * One list shared by the whole screen: onClick clears it, the fetch helpers fill it, the
     * dialog's adapter reads it by reference, and Start passes its entries to the task, so
     * progress written to an entry shows up in the list.
     */
    val datasets: MutableList<OfflineDataset> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.manual_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView is usable here because onCreateView has already returned the inflated
        // layout; the header shows the school held in DataManager.schoolInstance.
        requireView().findViewById<TextView>(R.id.tv_schoolname).text = DataManager.schoolInstance.name
        requireView().findViewById<ImageButton>(R.id.imgHome).setOnClickListener(this)

        // The build flavor decides which area buttons work: in the first match all four get
        // listeners, in the second the staff and business buttons are hidden, and in the third
        // only the child button is shown and wired. If no branch matches, only the home button
        // responds.
        if("giraffe" == BuildFlavor.GIRAFFE.apply()) {
            requireView().findViewById<Button>(R.id.btnMyLearners).setOnClickListener(this)
            requireView().findViewById<Button>(R.id.btnMyStaff).setOnClickListener(this)
            requireView().findViewById<Button>(R.id.btnMyBusiness).setOnClickListener(this)
            requireView().findViewById<Button>(R.id.btnMySchool).setOnClickListener(this)
        }else if("giraffe" == BuildFlavor.MEERKAT.apply()){
            requireView().findViewById<Button>(R.id.btnMyLearners).setOnClickListener(this)

            requireView().findViewById<Button>(R.id.btnMyStaff).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnMyBusiness).visibility = View.GONE

            requireView().findViewById<Button>(R.id.btnMySchool).setOnClickListener(this)
        }else if ("giraffe" == BuildFlavor.LION.apply()){
            requireView().findViewById<Button>(R.id.btnMyChild).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnMyChild).setOnClickListener(this)

            requireView().findViewById<Button>(R.id.btnMyLearners).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnMyStaff).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnMyBusiness).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnMySchool).visibility = View.GONE
        }
    }

    /**
     * datasets is cleared on every click, home included, so each area starts from an empty list
     * before its helper fills it.
     */
    override fun onClick(v: View?) {
        datasets.clear()
        when(v?.id){
            R.id.btnMyChild ->{
                // Nulling progressTask makes the next Start press build a new task instead of
                // taking the dialog's reset path. Until a new task is assigned, an earlier run
                // still in the background sees null in its checks and skips its remaining work.
                progressTask = null
                fetchOfflineChildData()
            }
            R.id.btnMyLearners ->{
                progressTask = null
                fetchOfflineLearnerData()
            }
            R.id.btnMyStaff ->{
                progressTask = null
                fetchOfflineStaffData()
            }
            R.id.btnMyBusiness ->{
                progressTask = null
                fetchOfflineBusinessData()
            }
            R.id.btnMySchool ->{
                progressTask = null
                fetchOfflineSchoolData()
            }
            R.id.imgHome->{
                // Navigation goes through the static HomeScreen.homeScreen reference; when that is
                // null the click does nothing beyond clearing datasets.
                val homeFragment = HomeFragment()
                HomeScreen.homeScreen?.loadPage(homeFragment)
            }
        }
    }

    /**
     * Unlike the other areas, this runs on the UI thread with no loader and no worker thread,
     * because it reads no offline rows; it adds a single CHILD dataset and opens the dialog at
     * once.
     */
    private fun fetchOfflineChildData() {
        val userPref = UserPreference.instance(requireActivity().baseContext)
        // The second argument becomes the row's status text, since the adapter binds info to
        // tvSyncStatus.
        datasets.add(OfflineDataset(OfflineSync.CHILD, "[Read only data]"))
        val title = getString(R.string.my_child)
        // The child area shares the learners timestamp, the same key that showSuccessDialog writes
        // when the dialog tag is the my_child string.
        val lastSyncedAt = with(UserPreference) { userPref.learners_last_synced_at }

        showSyncDialog(title, lastSyncedAt)
    }

    private fun fetchOfflineLearnerData() {
        val userPref = UserPreference.instance(requireActivity().baseContext)
        // showloader is reached through a safe call, so loader is null if the fragment has no
        // activity at this point.
        val loader = activity?.showloader()

        // FetchOfflineLearnerData counts the pending offline rows of each dataset on this worker
        // thread, then shows the dialog on the UI thread and dismisses the loader.
        thread(block = FetchOfflineLearnerData(this, userPref, loader))
    }

    private fun fetchOfflineStaffData() {
        val userPref = UserPreference.instance(requireActivity().baseContext)
        val loader = activity?.showloader()

        // FetchOfflineStaffData counts the pending offline rows of each dataset on this worker
        // thread, then shows the dialog on the UI thread and dismisses the loader.
        thread(block = FetchOfflineStaffData(this, userPref, loader))
    }

    private fun fetchOfflineBusinessData() {
        val userPref = UserPreference.instance(requireActivity().baseContext)
        val loader = activity?.showloader()

        // FetchOfflineBusinessData counts the pending offline rows of each dataset on this worker
        // thread, then shows the dialog on the UI thread and dismisses the loader.
        thread(block = FetchOfflineBusinessData(this, userPref, loader))
    }

    private fun fetchOfflineSchoolData() {
        val userPref = UserPreference.instance(requireActivity().baseContext)
        val loader = activity?.showloader()

        // FetchOfflineSchoolData counts the pending offline rows of each dataset on this worker
        // thread, then shows the dialog on the UI thread and dismisses the loader.
        thread(block = FetchOfflineSchoolData(this, userPref, loader))
    }

    /**
     * Inner class, so it reads and writes the fragment's progressTask, rvList and dialogs
     * directly. Each routine below sends its remote calls with callbacks, and those callbacks add
     * their progress as they fire.
     */
    inner class ProgressAsyncTask : AsyncTask<OfflineDataset, Int?, Void?>() {

        // The Sync* callbacks in this package read progressTask through this.
        val fragment: ManualSyncFragment
            get() = this@ManualSyncFragment

        /**
         * Runs on the AsyncTask background thread, taking the datasets in list order and handing
         * each to onDataSync in turn.
         */
        override fun doInBackground(vararg values: OfflineDataset): Void? {
            for (d in values) {
                // Uses continue rather than break, so after a stop the loop still runs to the end
                // but starts no more sync routines.
                if(progressTask == null || progressTask!!.isCancelled) continue
                onDataSync(d)
            }
            return null
        }

        /**
         * Runs on the UI thread. The published value does not say which row changed, so the whole
         * list is redrawn.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            if (values.isNotEmpty()){
                rvList?.adapter?.notifyDataSetChanged()
            }
            super.onProgressUpdate(*values)
        }

        /**
         * AsyncTask calls this on the UI thread once doInBackground has returned without the task
         * being cancelled.
         */
        override fun onPostExecute(result: Void?) {
            showSuccessDialog()
            super.onPostExecute(result)
        }

        /**
         * Called in place of onPostExecute after cancel(true), which the dialog's Stop press
         * issues.
         */
        override fun onCancelled() {
            showCancelledDialog()
            super.onCancelled()
        }

        // Adds to the dataset's progress and refreshes the list
        fun publishProgress(value: OfflineDataset, progress: Int) {
            // Progress builds up and is never capped here: 10 from onDataSync plus four calls of
            // 23 gives 102. The total is handed to the inherited vararg publishProgress, which
            // triggers onProgressUpdate.
            value.progress += progress
            publishProgress(value.progress)
        }

        private fun onDataSync(value: OfflineDataset) {
            // Every dataset gets 10 up front, and the routine then spreads about 90 more over its
            // remote calls.
            publishProgress(value, 10)

            when(value.dataset){
                OfflineSync.CHILD -> syncChild(value)
                // Learners
                OfflineSync.LEARNERS -> syncLearners(value)
                OfflineSync.LEARNER_ATTENDANCE -> syncLearnerAttendance(value)
                OfflineSync.LEARNER_ASSESSMENT -> syncLearnerAssessment(value)
                OfflineSync.LEARNER_PAYMENT -> syncLearnerPayment(value)
                // Staffs
                OfflineSync.STAFFS -> syncStaffs(value)
                OfflineSync.STAFF_ATTENDANCE -> syncStaffAttendance(value)
                OfflineSync.STAFF_ASSESSMENT -> syncStaffAssessment(value)
                // Business
                OfflineSync.TARGET -> syncTarget(value)
                OfflineSync.ACTUAL -> syncActual(value)
                // School
                OfflineSync.PERFORMANCE_REVENUE -> syncPerformanceRevenue(value)
                OfflineSync.PERFORMANCE_RATING -> syncPerformanceRating(value)
                OfflineSync.CLASS -> syncClassInfo(value)
                OfflineSync.CALENDAR -> syncCalendarInfo(value)
                OfflineSync.INVENTORY -> syncInventory(value)
                // Profile edits go to the school routine in the first flavor and to the staff
                // routine in the second; any other flavor leaves the dataset at the 10 given
                // above.
                OfflineSync.PROFILE_EDIT -> {
                    if("giraffe" == BuildFlavor.GIRAFFE.apply()) {
                        syncProfileEdits(value)
                    }else if ("giraffe" == BuildFlavor.MEERKAT.apply()){
                        syncStaffProfileEdits(value)
                    }

                }
                else -> {}
            }
        }

        /**
         * My Child
         */
        private fun syncChild(value: OfflineDataset) {
            // The children are those linked to the current user as parent; all the follow-up work
            // happens in SyncChildCallback once findLearnersByParent answers.
            val id = CurrentUser.id
            val learnersRepo = DataFacade(activity).learnerRepository
            val schoolRepo = DataFacade(activity).schoolRepository
            val staffRepo = DataFacade(activity).staffRepository
            val assessmentRepo = DataFacade(activity).assessmentRepository
            val today = Utils.today()
            val dateX = today.toDate()
            // Attendance is fetched from the date 30 days back, or from the children's earliest
            // start date if that is later.
            dateX.add(Calendar.DATE, -30)
            learnersRepo.findLearnersByParent(id, SyncChildCallback(this, schoolRepo, value, staffRepo, dateX, learnersRepo, assessmentRepo))
        }
        /**
         * Learners
         */
        private fun syncLearners(value: OfflineDataset) {
            // The !! throws on this background thread if the current school has no id.
            val schoolId = DataManager.schoolInstance.id!!
                val offlineRepo = LearnerData(activity)
            val repo = DataFacade(activity).learnerRepository
            val registeredList = offlineRepo.getEnrolledLearners(schoolId)
            val editedList = offlineRepo.getEditedLearners(schoolId)
            val leftList = offlineRepo.getLearnersLeft(schoolId)

            // Each pending enrolment, edit and departure counts as one unit of the 90 left after
            // onDataSync's 10.
            val total = registeredList.size + editedList.size + leftList.size
            if(total == 0){
                // With nothing pending, the dataset jumps straight to 100 and no remote call is
                // made.
                publishProgress(value, 90)
                return
            }

            // Each change takes an equal share of the remaining progress
            val increment = ceil(1f / total * 90).toInt()

            for(learner in registeredList){
                // Dates are rewritten through Utils.formatAppDate before the rows are sent, for
                // enrolled, edited and departed learners alike.
                learner.enrolled_at = Utils.formatAppDate(learner.enrolled_at)
                learner.started_on = Utils.formatAppDate(learner.started_on)
                learner.date_of_birth = Utils.formatAppDate(learner.date_of_birth)

                // is_temporary is stored as an Int, so it is compared with false.toInt(); a
                // non-temporary learner is sent in full, and any other value goes through the
                // temporary path below.
                if(learner.is_temporary == false.toInt()){
                    // Progress is published in the callback, once the server has answered. The
                    // row made on this device then gives way to the server's copy.
                    repo.enrolLearner(learner, schoolId) {
                        offlineRepo.deleteEnrolledLearner(learner.id!!)
                        LearnerEnrolledSyncCallback(this, repo, schoolId, value, increment)(it)
                    }
                    continue
                }

                // The temporary path sends only a name plus school, age group and class; trim
                // removes the edge space left when either name part is blank. The !! on those ids
                // throws if they are missing.
                val learnerName = "${learner.first_name} ${learner.last_name}".trim()
                repo.enrolLearnerTemp(
                    learnerName,
                    learnerId = null,
                    learner.school_id!!,
                    ageGroupId = learner.age_group_id!!,
                    classId = learner.class_id!!) {
                    offlineRepo.deleteEnrolledLearner(learner.id!!)
                    TemporaryLearnerEnrolledSyncCallback(this, repo, schoolId, value, increment)(it)
                }

            }

            // Edited learners are sent one call each; unlike new enrolments, no offline row is
            // deleted here.
            for(learner in editedList){
                learner.enrolled_at = Utils.formatAppDate(learner.enrolled_at)
                learner.started_on = Utils.formatAppDate(learner.started_on)
                learner.date_of_birth = Utils.formatAppDate(learner.date_of_birth)
                repo.editLearner(learner, schoolId, LearnerEditedSyncCallback(this, repo, schoolId, value, increment))
            }

            for(leftLearner in leftList){
                // Each departure is sent as its own markLearnerLeft call carrying the reason and
                // the reformatted leaving date.
                leftLearner.leaving_date = Utils.formatAppDate(leftLearner.leaving_date)
                repo.markLearnerLeft(
                    schoolId,
                    leftLearner.learner_id,
                    leftLearner.leaving_reason,
                    leftLearner.leaving_date,
                    LearnerLeftSyncCallback(this, repo, schoolId, value, increment))
            }

        }
        private fun syncLearnerAttendance(value: OfflineDataset) {

            // The school id is read before the cancellation check, so a missing id throws even
            // when the run has been stopped.
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = LearnerData(activity)
            val repo = DataFacade(activity).learnerRepository
            var classRepo = DataFacade(activity).classRepository
            val today = Utils.today()
            val dateX = today.toDate()
            dateX.add(Calendar.DATE, -30)


            // Cancellation is checked both before findLearners and in its callback, so a stop
            // during the lookup prevents every upload and download.
            if(progressTask == null || progressTask!!.isCancelled) return
            // Uploads the offline attendance grouped by class and day, then refreshes each
            // class's attendance and summary from the date 30 days back, or from the earliest
            // start date if that is later.
            repo.findLearners(schoolId, LearnerAttendanceSyncCallback(this, offlineRepo, schoolId, value, classRepo, dateX))
        }
        /**
         * Sends unsent learner assessments and competency assessments, then downloads the
         * assessment areas, and questions and responses for each age group.
         */
        private fun syncLearnerAssessment(value: OfflineDataset) {
            val offlineRepo = LearnerData(activity)
            val repo = DataFacade(activity).assessmentRepository

            val unsentAssessment = offlineRepo.getLearnerAssessment()
            val unsentCompetenciesAssessment = offlineRepo.getCompetenciesLearnerAssessment()

            var progress = 1
            // Worked example: 3 age groups give 3 × 2 + 1 = 7 slots, or 8 when unsent assessments
            // exist; 8 slots give ceil(90 / 8) = ceil(11.25) = 12 per answered call.
            val placesToVisit = (DataManager.ageGroupInfoList.size * 2) + progress
            val increment = ceil(1f / (when (unsentAssessment.isNotEmpty()){
                true -> placesToVisit + progress
                else -> placesToVisit
            }) * 90) .toInt()

            // Save Learner Assessment response
            if(unsentAssessment.isNotEmpty() && progressTask != null && true != progressTask!!.isCancelled) {
                // Both save calls pass ageGroupId = 0 and the whole unsent list in one request.
                repo.saveLearnerAssessmentResponse(
                    ageGroupId = 0,
                    unsentAssessment) { publishProgress(value, increment) }
            }

            // Save Learner Competencies Assessment response
            if(unsentCompetenciesAssessment.isNotEmpty() && progressTask != null && true != progressTask!!.isCancelled) {
                repo.saveCompetenciesLearnerAssessmentResponse(
                    ageGroupId = 0,
                    unsentCompetenciesAssessment) { publishProgress(value, increment) }
            }

            // Get Assessment info
            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getLearnerAssessmentAreas { publishProgress(value, increment) }
            }

            // Get Assessment questions and responses
            if(progressTask != null && true != progressTask!!.isCancelled) {
                // Two passes over DataManager.ageGroupInfoList, questions first and then
                // responses, with cancellation checked before each call; a null age group id
                // throws on the !!.
                for(ai in DataManager.ageGroupInfoList) {
                    val ageGroupId = ai.id!!

                    if(progressTask != null && true != progressTask!!.isCancelled) {
                        repo.getLearnerAssessmentQuestions(
                            ageGroupId = ageGroupId,
                            areaId = null
                        ) { publishProgress(value, increment) }
                    }
                }

                for(ai in DataManager.ageGroupInfoList) {
                    val ageGroupId = ai.id!!

                    if(progressTask != null && true != progressTask!!.isCancelled) {
                        // learnerIds is passed as an empty list and areaId as null, in the same
                        // way for every age group.
                        repo.getLearnerAssessmentResponses(
                            ageGroupId = ageGroupId,
                            areaId = null,
                            learnerIds = emptyList()
                        ) { publishProgress(value, increment) }
                    }
                }
            }

        }
        /**
         * Progress here uses fixed shares rather than counts: 10 from onDataSync, 30 now, 50 when
         * the payment-record callback fires and 10 at the end add up to 100.
         */
        private fun syncLearnerPayment(value: OfflineDataset) {
            val interval = DataManager.schoolInstance.id!!
            val repo = DataFacade(activity).learnerRepository

            publishProgress(value, 30)


            // Get Learner Payment
            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getLearnerPaymentRecords(
                    schoolId = interval,
                    learnerId = ""
                ) { publishProgress(value, 50) }
            }

            // This last 10 is published once getLearnerPaymentRecords returns, without waiting for
            // its callback.
            publishProgress(value, 10)
        }

        /**
         * Staffs
         */
        private fun syncStaffs(value: OfflineDataset) {
            // Uploads the staff changes held on the device, in this order: new staff, edits,
            // departures grouped by staff member, and absences.
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = StaffData(activity)
            val repo = DataFacade(activity).staffRepository
            if(progressTask == null || progressTask!!.isCancelled) return

            val registeredList = offlineRepo.getRegisteredStaffs(schoolId)
            val editedList = offlineRepo.getEditedStaffs(schoolId)
            val leftList = offlineRepo.getStaffsLeft(schoolId)
            val absentList = offlineRepo.getStaffsAbsent(schoolId)

            // Each row of the four lists is one unit of the remaining 90. For example, 4 rows give
            // ceil(22.5) = 23 each.
            val total = registeredList.size + editedList.size + leftList.size + absentList.size
            if(total == 0){
                publishProgress(value, 90)
                return
            }

            val increment = ceil(1f / total * 90).toInt()

            for(staff in registeredList){
                staff.started_on = Utils.formatAppDate(staff.started_on)
                staff.date_of_birth = Utils.formatAppDate(staff.date_of_birth)

                // Once sent, the row made on this device gives way to the server's copy.
                if(staff.is_temporary == false.toInt()){
                    repo.enrolStaff(staff, schoolId) {
                        offlineRepo.deleteRegisteredStaff(staff.id!!)
                        StaffEnrolledSyncCallback(this, repo, schoolId, value, increment)(it)
                    }
                    continue
                }

                val staffName = "${staff.first_name} ${staff.last_name}".trim()
                repo.enrolStaffTemp(
                    staffName,
                    staffId = null,
                    staff.school_id!!) {
                    offlineRepo.deleteRegisteredStaff(staff.id!!)
                    TemporaryStaffEnrolledSyncCallback(this, repo, schoolId, value, increment)(it)
                }
            }

            for(staff in editedList){
                staff.started_on = Utils.formatAppDate(staff.started_on)
                staff.date_of_birth = Utils.formatAppDate(staff.date_of_birth)

                // The dates are rewritten even when the run has stopped; only the editStaff call
                // is skipped.
                if(progressTask == null || progressTask!!.isCancelled) continue
                repo.editStaff(staff, schoolId, StaffEditedSyncCallback(this, repo, schoolId, value, increment))
            }

            for(staff in leftList){
                // Leaving dates for the whole list are reformatted before the markStaffLeft calls.
                staff.leaving_date = Utils.formatAppDate(staff.leaving_date)
            }

            // One call per departed staff member, with that member's exit reasons.
            for((staffId, staffLeft) in leftList.groupBy { it.staff_id }) {
                if(progressTask == null || progressTask!!.isCancelled) continue
                repo.markStaffLeft(
                    schoolId,
                    staffId = staffId,
                    staffLeft = staffLeft) {
                    // The callback checks for cancellation again, so a reply that comes after Stop
                    // adds no progress.
                    if(progressTask != null && true != progressTask!!.isCancelled) publishProgress(value, increment * staffLeft.size)
                }
            }

            // Absences are sent one row per call, with the reformatted date as attendanceDate.
            for(staff in absentList){
                staff.absent_date = Utils.formatAppDate(staff.absent_date)

                if(progressTask == null || progressTask!!.isCancelled) continue

                repo.markStaffAbsent(
                    schoolId = schoolId,
                    staffId = staff.staff_id,
                    reason = staff.absent_reason,
                    attendanceDate = staff.absent_date,
                    SyncStaffsForEachCallback(this, repo, schoolId, value, increment))
            }

        }
        private fun syncStaffAttendance(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = StaffData(activity)
            val repo = DataFacade(activity).staffRepository
            val today = Utils.today()
            val dateX = today.toDate()
            // Same 30-day window as learner attendance; SyncStaffAttendanceStaffs gets the
            // Calendar along with the repositories it needs.
            dateX.add(Calendar.DATE, -30)

            if(progressTask == null || progressTask!!.isCancelled) return
            // Uploads the offline staff attendance per day, then refreshes the attendance and
            // its summary from the date 30 days back, or from the earliest start date if that is
            // later.
            repo.findStaffs(schoolId, SyncStaffAttendanceStaffs(this, offlineRepo, schoolId, value, repo, dateX))
        }
        /**
         * Sends unsent staff assessments and shared assessments, then downloads areas, questions
         * and responses, three calls that are always counted.
         */
        private fun syncStaffAssessment(value: OfflineDataset) {
            val offlineRepo = StaffData(activity)
            val repo = DataFacade(activity).assessmentRepository
            if(progressTask == null || progressTask!!.isCancelled) return
            val unsentAssessment = offlineRepo.getStaffAssessment()
            // unsentSharedAssessment is null when cancellation was seen just before it was read,
            // and that drops both its slot and its save.
            val unsentSharedAssessment = when(progressTask != null && true != progressTask!!.isCancelled) {
                true -> offlineRepo.getStaffSharedAssessment(CurrentUser.role_id)
                else -> null
            }

            val placesToVisit = 3
            // Worked example: unsent assessments present and no shared ones give 3 + 1 = 4 slots,
            // so ceil(22.5) = 23 per call.
            val increment = ceil(1f / (when(unsentAssessment.isNotEmpty()){
                true -> placesToVisit + 1
                else -> placesToVisit
            } + when(unsentSharedAssessment != null){
                true -> 1
                else -> 0
            }) * 90).toInt()

            if(unsentAssessment.isNotEmpty() && progressTask != null && true != progressTask!!.isCancelled) {
                // The whole unsent list goes in one request, and a single increment is published
                // when it answers.
                repo.saveStaffAssessmentResponse(unsentAssessment) { publishProgress(value, increment) }
            }

            if(unsentSharedAssessment != null && progressTask != null && true != progressTask!!.isCancelled) {
                repo.saveSharedStaffAssessment(unsentSharedAssessment) { publishProgress(value, increment) }
            }



            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getStaffAssessmentAreas { publishProgress(value, increment) }
            }
            if(progressTask != null && true != progressTask!!.isCancelled) {
                // Questions and responses are fetched with null and an empty list as arguments.
                repo.getStaffAssessmentQuestions(null) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getStaffAssessmentResponses(null, emptyList()) { publishProgress(value, increment) }
            }
        }

        /**
         * Business
         */
        private fun syncTarget(value: OfflineDataset) {
            // Targets are read and sent for the current calendar year only, taken from
            // Utils.today().
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = BusinessData(activity)
            val repo = DataFacade(activity).schoolRepository
            val today = Utils.today()
            val dateX = today.toDate()
            val year = dateX.get(Calendar.YEAR)

            if(progressTask == null || progressTask!!.isCancelled) return

            val localTargets = offlineRepo.getTargets(schoolId, year)

            val placesToVisit = 1
            // One slot for the download, plus one when there are income or expense targets to
            // send: 90 with nothing to send, 45 each otherwise.
            val increment = ceil(
                1f / when(localTargets.incomes.isEmpty()  && localTargets.expenses.isEmpty()){
                    true -> placesToVisit
                    else -> placesToVisit + 1
                } * 90
            ).toInt()

            // The local targets are sent if either list has entries, both lists in a single
            // saveTargets call.
            if((localTargets.incomes.isNotEmpty() || localTargets.expenses.isNotEmpty())
                && progressTask != null && true != progressTask!!.isCancelled) {

                repo.saveTargets(
                    schoolId,
                    year,
                    null,
                    targets = localTargets
                ) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask!!.isCancelled) {
                // The download always follows the save attempt when the run is still active, so
                // the server's targets for the year replace the local view.
                repo.getTargets(
                    schoolId,
                    year,
                    null
                ) { publishProgress(value, increment) }

            }

        }
        private fun syncActual(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = BusinessData(activity)
            val repo = DataFacade(activity).schoolRepository
            val today = Utils.today()
            val dateX = today.toDate()
            val year = dateX.get(Calendar.YEAR)

            // Once cancellation is seen, each of the later reads is replaced with an empty list,
            // which also removes its slot from the increment.
            if(progressTask == null || progressTask!!.isCancelled) return

            val expenseByStaff = offlineRepo.getActualExpenseByStaff(schoolId)
            val expenseOther = when(progressTask != null && true != progressTask!!.isCancelled) {
                true -> offlineRepo.getActualExpenseOther(schoolId)
                else -> emptyList()
            }
            val incomeByLearner = when(progressTask != null && true != progressTask!!.isCancelled) {
                true -> offlineRepo.getActualIncomeByLearner(schoolId)
                else -> emptyList()
            }
            val incomeOther = when(progressTask != null && true != progressTask!!.isCancelled) {
                true -> offlineRepo.getActualIncomeOther(schoolId)
                else -> emptyList()
            }

            // Four refresh calls are always counted, and each non-empty upload list adds one slot:
            // with nothing to send the increment is ceil(22.5) = 23, and with all four lists
            // present it is ceil(11.25) = 12.
            val placesToVisit = 4
            val increment = ceil(1f / (when(expenseByStaff.isNotEmpty()){
                true -> placesToVisit + 1
                else -> placesToVisit
            } + when(expenseOther.isNotEmpty()){
                true -> 1
                else -> 0
            } + when(incomeByLearner.isNotEmpty()){
                true -> 1
                else -> 0
            } + when(incomeOther.isNotEmpty()){
                true -> 1
                else -> 0
            }) * 90).toInt()

            // save
            if(expenseByStaff.isNotEmpty() && progressTask != null && true != progressTask!!.isCancelled) {
                // Paid-on dates are rewritten in place on the list objects before they are sent.
                for(staff in expenseByStaff){
                    staff.salary_paid_on = Utils.formatAppDate(staff.salary_paid_on)
                }
                repo.recordExpenseSalary(
                    schoolId,
                    expenseByStaff
                ) { publishProgress(value, increment) }
            }

            if(expenseOther.isNotEmpty() && progressTask != null && true != progressTask!!.isCancelled) {
                for(expense in expenseOther){
                    expense.expense_paid_on = Utils.formatAppDate(expense.expense_paid_on)
                }
                // Once sent, the rows are no longer pending.
                repo.recordExpensePlus(
                    schoolId,
                    expenseOther
                ) {
                    offlineRepo.setActualExpenseOtherSynced(schoolId)
                    publishProgress(value, increment)
                }
            }

            if(incomeByLearner.isNotEmpty() && progressTask != null && true != progressTask!!.isCancelled) {
                for(income in incomeByLearner){
                    income.fee_received_on = Utils.formatAppDate(income.fee_received_on)
                }
                repo.recordIncomeFees(
                    schoolId,
                    incomeByLearner
                ) { publishProgress(value, increment) }
            }

            if(incomeOther.isNotEmpty() && progressTask != null && true != progressTask!!.isCancelled) {
                for(income in incomeOther){
                    income.income_received_on = Utils.formatAppDate(income.income_received_on)
                }
                repo.recordIncomePlus(
                    schoolId,
                    incomeOther
                ) {
                    offlineRepo.setActualIncomeOtherSynced(schoolId)
                    publishProgress(value, increment)
                }
            }

            // Update after save
            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getExpenseSummary(
                    schoolId,
                    year
                ) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getExpenseByStaff(
                    schoolId
                ) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getIncomeSummary(
                    schoolId,
                    year
                ) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask!!.isCancelled) {
                repo.getIncomeByLearner(
                    schoolId
                ) { publishProgress(value, increment) }
            }


        }

        /**
         * Performance
         */
        private fun syncPerformanceRevenue(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val repo = DataFacade(activity).schoolRepository
            val today = Utils.today()
            val dateX = today.toDate()
            val thisYear = dateX.get(Calendar.YEAR)
            val thisMonth = dateX.get(Calendar.MONTH) + 1

            // Summary
            val increment = ceil(1f / (thisMonth * 2) * 90).toInt()
            for(month in 1..thisMonth){
                // return rather than continue: after Stop, no later month is requested.
                if(progressTask == null || progressTask!!.isCancelled) return
                repo.getRevenueSummary(
                    schoolId,
                    month = month,
                    year = thisYear
                ) { publishProgress(value, increment) }

                if(progressTask == null || progressTask!!.isCancelled) return
                repo.getRevenueDetail(
                    schoolId,
                    month = month,
                    year = thisYear
                ) { publishProgress(value, increment) }
            }
        }
        private fun syncPerformanceRating(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val repo = DataFacade(activity).schoolRepository
            val today = Utils.today()
            val dateX = today.toDate()
            val thisYear = dateX.get(Calendar.YEAR)
            val thisMonth = dateX.get(Calendar.MONTH) + 1

            // Two calls per month so far plus the year-to-date and rating calls. In March, 2 + 3 ×
            // 2 = 8 slots give ceil(11.25) = 12 per call.
            val increment = ceil(1f / (2 + (thisMonth * 2)) * 90).toInt()
            for(month in 1..thisMonth){
                if(progressTask == null || progressTask!!.isCancelled) return
                repo.getPerformanceRevenueSummary(
                    schoolId,
                    month = month,
                    year = thisYear
                ) { publishProgress(value, increment) }

                if(progressTask == null || progressTask!!.isCancelled) return
                repo.getPerformanceFeeSummary(
                    schoolId,
                    month = month,
                    year = thisYear
                ) { publishProgress(value, increment) }
            }

            // The year-to-date summary and the ratings are requested once, after the month loop,
            // and skipped once the run is stopped.
            if(progressTask == null || progressTask!!.isCancelled) return
            repo.getPerformanceYTDSummary(
                schoolId,
                year = thisYear
            ) { publishProgress(value, increment) }

            if(progressTask == null || progressTask!!.isCancelled) return
            repo.get5StarRatings(
                schoolId
            ) { publishProgress(value, increment) }
        }
        private fun syncClassInfo(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = SchoolData(activity)
            val repo = DataFacade(activity).schoolRepository
            val classRepo = DataFacade(activity).classRepository
            // Sends new classes and renamed classes, then refreshes the school's data lists.
            if(progressTask == null || progressTask!!.isCancelled) return
            val newClass = offlineRepo.getNewClasses(schoolId)
            val renameClass = offlineRepo.getEditedClasses(schoolId)

            val placesToVisit = 1
            // One slot for the refresh plus one per class change: 2 new and 1 renamed class give 4
            // slots, so ceil(22.5) = 23 each.
            val increment = ceil(1f / (placesToVisit + newClass.size + renameClass.size) * 90).toInt()

            for(i in newClass){
                // A stop inside either loop returns at once, so the remaining class changes and
                // the final getDataLists call are skipped.
                if(progressTask == null || progressTask!!.isCancelled) return
                // Once sent, the row made on this device gives way to the server's copy.
                classRepo.addClass(i, schoolId) {
                    // Once the server accepts a new class, the class made on this device is
                    // deleted by id, and the !! throws if it has none.
                    offlineRepo.deleteNewClass(i.id!!)
                    publishProgress(value, increment)
                }
            }

            for(i in renameClass){
                if(progressTask == null || progressTask!!.isCancelled) return
                classRepo.renameClass(i, schoolId) { publishProgress(value, increment) }
            }

            if(progressTask == null || progressTask!!.isCancelled) return
            // getDataLists is called when the run is still active, whether or not any class change
            // was sent.
            repo.getDataLists(schoolId) { publishProgress(value, increment) }

        }
        private fun syncCalendarInfo(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = SchoolData(activity)
            val repo = DataFacade(activity).schoolRepository
            // At most one calendar is held offline for the school, and it is sent only when
            // getCalendar returns one.
            if(progressTask == null || progressTask!!.isCancelled) return
            val calendar = offlineRepo.getCalendar(schoolId)

            val placesToVisit = 1
            // 45 each when a calendar is sent and then downloaded, 90 for the download alone.
            val increment = ceil(
                when(calendar != null){
                    true -> 1f / (placesToVisit + 1) * 90
                    else -> 1f / placesToVisit * 90
                }
            ).toInt()

            // progressTask?.isCancelled with true != is the null-safe form of the checks used
            // elsewhere, and it is false when the task is null.
            if(calendar != null && progressTask != null && true != progressTask?.isCancelled){
                repo.saveCalendar(schoolId, calendar) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask?.isCancelled) {
                repo.getCalendar(schoolId) { publishProgress(value, increment) }
            }
        }
        private fun syncProfileEdits(value: OfflineDataset) {
            // Both the school id and the franchisee id are read with !! before the cancellation
            // check, so either being null throws.
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = SchoolData(activity)
            val repo = DataFacade(activity).schoolRepository
            val franchiseeId = DataManager.schoolInstance.franchisee_id!!
            if(progressTask == null || progressTask!!.isCancelled) return
            val school = offlineRepo.getSchool(schoolId)
            val franchisee = when(progressTask != null && true != progressTask!!.isCancelled){
                    true -> offlineRepo.getFranchisee(franchiseeId)
                else -> null
            }
            val registrationChecklist = when(progressTask != null && true != progressTask!!.isCancelled){
                true -> offlineRepo.getRegistrationChecklist(schoolId)
                else -> emptyList()
            }

            // Three downloads are always counted, and each upload found adds one: with only an
            // edited school, 4 slots give ceil(22.5) = 23 each.
            val placesToVisit = 3
            val increment = ceil(1f / (placesToVisit + when(school != null){
                true -> 1
                else -> 0
            } + when(franchisee != null){
                true -> 1
                else -> 0
            } + when(registrationChecklist.isNotEmpty()){
                true -> 1
                else -> 0
            }) * 90).toInt()

            // Each upload is guarded by its own presence check and by the run still being active;
            // they go out in order: school, franchisee, registration checklist.
            if(school != null && progressTask != null && true != progressTask?.isCancelled){
                repo.saveSchool(schoolId, school) { publishProgress(value, increment) }
            }

            if(franchisee != null && progressTask != null && true != progressTask?.isCancelled){
                repo.saveFranchisee(franchiseeId, franchisee) { publishProgress(value, increment) }
            }

            if(registrationChecklist.isNotEmpty() && progressTask != null && true != progressTask?.isCancelled){
                repo.saveRegistrationChecklist(schoolId, registrationChecklist) { publishProgress(value, increment) }
            }

            // The three downloads refresh the school list, the franchisee and the checklist when
            // the run is still active, whether or not anything was uploaded.
            if(progressTask != null && true != progressTask?.isCancelled) {
                repo.getSchools { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask?.isCancelled) {
                repo.getFranchiseeById(franchiseeId) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask?.isCancelled) {
                repo.getRegistrationChecklist(schoolId) { publishProgress(value, increment) }
            }
        }
        private fun syncInventory(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = SchoolData(activity)
            val repo = DataFacade(activity).schoolRepository
            if(progressTask == null || progressTask!!.isCancelled) return
            // All offline inventory rows for the school are sent together in one saveInventories
            // call.
            val inventories = offlineRepo.getInventories(schoolId)

            val placesToVisit = 1
            // 45 each when inventories are uploaded and then downloaded, 90 for the download
            // alone.
            val increment = ceil(when(inventories.isNotEmpty()){
                true -> 1f / (placesToVisit + 1)
                else -> 1f / placesToVisit
            } * 90).toInt()

            if(inventories.isNotEmpty() && progressTask != null && true != progressTask?.isCancelled){
                repo.saveInventories(schoolId, inventories) { publishProgress(value, increment) }
            }

            if(progressTask != null && true != progressTask?.isCancelled) {
                repo.getInventories(schoolId) { publishProgress(value, increment) }
            }
        }


        /**
         * Staffs profile edits
         */
        private fun syncStaffProfileEdits(value: OfflineDataset) {
            val schoolId = DataManager.schoolInstance.id!!
            val offlineRepo = StaffData(activity)
            val repo = DataFacade(activity).staffRepository
            if(progressTask == null || progressTask!!.isCancelled) return

            val editedList = offlineRepo.getEditedStaffs(schoolId)

            val total = editedList.size
            if(total == 0){
                publishProgress(value, 90)
                return
            }

            val increment = ceil(1f / total * 90).toInt()

            for(staff in editedList){
                staff.started_on = Utils.formatAppDate(staff.started_on)
                staff.date_of_birth = Utils.formatAppDate(staff.date_of_birth)

                // A stop returns from the whole routine, so the edits not yet sent stay on the
                // device for the next run.
                if(progressTask == null || progressTask!!.isCancelled) return
                repo.editStaff(staff, schoolId, SyncStaffProfileEditsStaffCallback(this, repo, schoolId, value, increment))
            }

        }

    }

    /**
     * Binds one row per OfflineDataset, showing the module label, the status text and the progress
     * bar.
     */
    class SyncDataAdapter(private val context: Context, private val dataList: List<OfflineDataset>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater: LayoutInflater

        init {
            // The inflater is built once from the context passed in, which is the activity in
            // showSyncDialog.
            layoutInflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is ignored: every position uses the same row layout.
            val view = layoutInflater.inflate(R.layout.manual_sync_data_row, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates the inner ViewHolder type.
            val viewHolder = holder as ViewHolder

            val item = dataList[position]
            // The module label is whatever the dataset's apply() returns.
            viewHolder.tvModuleName.text = item.dataset.apply()
            viewHolder.tvSyncStatus.text = item.info
            // Shows the total that publishProgress has built up on the dataset.
            viewHolder.pbSyncProgress.progress = item.progress
        }

        override fun getItemId(position: Int): Long {
            // The id is the position, so it follows position and not the dataset.
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // Returning the position gives each row its own view type, so RecyclerView never hands
            // a holder from one position to another.
            return position
        }

        /**
         * Inner, so it can reach the adapter's members; it looks up the row's views once, when the
         * holder is made.
         */
        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            val tvModuleName: TextView = itemView.findViewById(R.id.tv_module_name)
            val tvSyncStatus: TextView = itemView.findViewById(R.id.tv_sync_status)
            val pbSyncProgress: ProgressBar = itemView.findViewById(R.id.pb_sync)

        }

    }

    /**
     * Needs an attached activity: the non-null cast and activity!! throw without one. It builds a
     * full-screen dialog listing datasets, and points the fragment's button and list fields at it.
     */
    internal fun showSyncDialog(title: String?, lastSyncedAt: String?){

        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val myView = layoutInflater.inflate(R.layout.manual_sync_dialog, null)
        val dialog = Dialog(activity!!)
        val tvTitle = myView.findViewById<TextView>(R.id.tvTitle)
        val tvSyncDate = myView.findViewById<TextView>(R.id.tvSyncDate)

        btnClose = myView.findViewById(R.id.btnClose)
        btnSync = myView.findViewById(R.id.btnSync)
        rvList = myView.findViewById(R.id.rvList)

        tvTitle.text = title
        // The title stored in the tag is what showSuccessDialog later matches to decide which
        // last-synced preference to stamp.
        btnSync?.tag = title

        // A null or empty timestamp shows the fixed text; otherwise it is formatted into the
        // last_synced_on string.
        if(lastSyncedAt.isNullOrEmpty()) tvSyncDate.text = "Not yet synced" else tvSyncDate.text = getString(R.string.last_synced_on, lastSyncedAt)

        // With no connection the Start button is dimmed and disabled, so a run can only begin from
        // a connected state.
        if (activity?.isNotConnected() == true){
            btnSync?.apply {
                alpha = 0.6f
                isEnabled = false
            }
        }

        btnClose?.setOnClickListener { dialog.dismiss() }

        btnSync?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val button = v as Button
                // The button label is the state: the start text means idle and the stop text means
                // running, so the label must be reset whenever a run ends.
                if(button.text == getString(R.string.start)){

                    // Close is disabled while running so the dialog is not closed by its own
                    // button mid-sync; the stop branch and showSuccessDialog enable it again.
                    btnClose?.apply {
                        alpha = 0.6f
                        isEnabled = false
                    }

                    button.text = getString(R.string.stop)
                    // A leftover cancelled task means the last run was stopped. This press then
                    // only zeroes every dataset's progress, clears the task and puts the button
                    // back to start, so a second press begins a fresh run.
                    if (progressTask != null && progressTask!!.isCancelled){

                        for (dataset in datasets) {
                            dataset.progress = 0
                        }
                        rvList?.adapter?.notifyDataSetChanged()

                        progressTask = null
                        btnClose?.apply {
                            alpha = 1.0f
                            isEnabled = true
                        }
                        button.text = getString(R.string.start)

                    } else{
                        progressTask = ProgressAsyncTask()
                        // execute receives the same OfflineDataset objects the adapter shows, so
                        // progress added in the task appears in the list when onProgressUpdate
                        // redraws it.
                        progressTask?.execute(*datasets.toTypedArray<OfflineDataset>())
                    }
                }else{

                    btnClose?.apply {
                        alpha = 1.0f
                        isEnabled = true
                    }

                    button.text = getString(R.string.start)
                    // cancel(true) also interrupts the background thread and leads to onCancelled.
                    // The cancelled task stays in progressTask, which is what sends the next Start
                    // press down the reset branch.
                    progressTask?.cancel(true)
                }
            }
        })

        // The adapter shares the fragment's datasets list, which is why later notifyDataSetChanged
        // calls show updated progress.
        val rvAdapter = SyncDataAdapter(activity!!, datasets)

        rvList?.adapter = rvAdapter
        rvList?.isNestedScrollingEnabled = false

        val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
        // Starts from the dialog window's current attributes so only size and gravity are
        // overridden.
        layoutParams.copyFrom(dialog.window?.attributes)

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        // requestWindowFeature has to come before setContentView, since Android rejects window
        // features once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(myView)
        // Cancelable, so Back can close the dialog even mid-run; nothing here cancels the task
        // when that happens.
        dialog.setCancelable(true)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        dialog.show()

    }

    private fun showSuccessDialog(){
        // The safe cast returns quietly when the fragment has no activity, so a run finishing
        // after detachment shows nothing and stamps no time.
        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        @SuppressLint("InflateParams") val myView = layoutInflater.inflate(R.layout.offline_success_prompt, null)
        val dialog = Dialog(activity!!)

        val btnClose = myView.findViewById<Button>(R.id.btnClose)
        val userPref = UserPreference.instance(activity!!.baseContext)

        btnClose.setOnClickListener { dialog.dismiss() }

        // this.btnClose is the sync dialog's Close button, re-enabled here, unlike the local
        // btnClose of the success prompt.
        this.btnClose?.apply {
            alpha = 1.0f
            isEnabled = true
        }
        btnSync?.text = getString(R.string.start)

        // The tag set in showSyncDialog picks which preference gets the current time; a tag
        // matching none of the five strings stamps nothing.
        when (btnSync?.tag) {
            getString(R.string.my_child) -> {
                with(UserPreference) { userPref.learners_last_synced_at = Utils.now() }
            }
            getString(R.string.my_learners) -> {
                with(UserPreference) { userPref.learners_last_synced_at = Utils.now() }
            }
            getString(R.string.my_staff) -> {
                with(UserPreference) { userPref.staffs_last_synced_at = Utils.now() }
            }
            getString(R.string.my_buisness) -> {
                with(UserPreference) { userPref.business_last_synced_at = Utils.now() }
            }
            getString(R.string.my_school) -> {
                with(UserPreference) { userPref.school_last_synced_at = Utils.now() }
            }
        }


        val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(myView)
        // Not cancelable, so the prompt stays until its own Close button is pressed.
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    private fun showCancelledDialog(){
        // Needs an attached activity like showSyncDialog; the prompt only reports the stop, since
        // the Stop press has already restored the sync dialog's buttons.
        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val myView = layoutInflater.inflate(R.layout.offline_cancel_prompt, null)
        val dialog = Dialog(activity!!)

        val btnClose = myView.findViewById<Button>(R.id.btnClose)
        btnClose.setOnClickListener { dialog.dismiss() }

        val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(myView)
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.show()
    }

}
