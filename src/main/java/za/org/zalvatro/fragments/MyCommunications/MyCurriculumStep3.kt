/*
 * Shows step three of a curriculum flow: the term, week and subject passed in the fragment
 * arguments, plus preparation notes fetched for the curriculum id. The fetch runs on a background
 * thread and, on the UI thread, fills the notes and stores the document id and resource link that
 * the Download and View Course buttons later use. Marking complete sends an update for
 * curriculumId, then reloads the school's curriculum list for ageGroupId into DataManager and goes
 * back. The buttons depend on this order: documentId and resource_link only hold fetched values
 * once the details callback has run.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.File
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CurriculumInfo

class MyCurriculumStep3 : Fragment(), View.OnClickListener {

    /**
     * Read from the arguments and needed by fetchCurriculum, which throws through !! if it is
     * still null.
     */
    var ageGroupId: Int? = null

    var downloadId: Long = 0
    var curriculumId = ""

    var documentId = ""

    var resource_link = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Bundle.getInt yields 0 when the key is absent, so this stays null only when there are no
        // arguments at all.
        ageGroupId = arguments?.getInt("ageGroupId")
        return inflater.inflate(R.layout.curriculum_step_3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val curId = arguments?.getString("curriculumId")
        // Keeps the empty default when no id was passed; updateCurriculum sends whatever value
        // this holds.
        curId?.let { curriculumId = it }
        val term: String? = arguments?.getString("term")
        val week: String? = arguments?.getString("week")
        val subject: String? = arguments?.getString("subject")

        val termText = requireView().findViewById(R.id.term_text) as TextView
        termText.text = "TERM       " + term

        val weekText = requireView().findViewById(R.id.week_text) as TextView
        weekText.text = "WEEK       " + week

        val subjectText = requireView().findViewById(R.id.subject_text) as TextView
        subjectText.text = "SUBJECT      " + subject

        // Throws if the curriculumId argument is missing, since !! rejects null.
        fetchPrepDetails(curId!!)

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnComplete).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDownload).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewCourse).setOnClickListener(this)


    }

    protected fun openFile(fileName: String?) {
        val newIntent = Intent(Intent.ACTION_VIEW)
        val mimeType = "MIME-TYPE"
        newIntent.setDataAndType(Uri.fromFile(File(fileName!!)), mimeType)
        startActivity(newIntent)
    }

    private fun fetchPrepDetails(curId: String) {

        val dialog = activity?.showloader()

        thread(true) {
            DataFacade(activity).schoolRepository.getCurriculumPrepDetails(curId) { details ->
                details?.apply {
                    // Switches to the UI thread before touching views, and only the first entry of
                    // the returned list is used.
                    activity?.runOnUiThread {
                        val txtView = requireView().findViewById(R.id.prep_details) as TextView
                        txtView.text = details[0].preparation
                        // These two fields feed the Download and View Course buttons; a tap before
                        // this callback runs uses their initial values.
                        documentId = details[0].doc_details.toString()
                        resource_link = details[0].resource_link.toString()
                    }
                }
            }
            dialog?.dismiss()
        }
    }

    private fun downloadPdf(url: String) {
        val pdf: Intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
        }
        context!!.startActivity(pdf)
    }

    private fun getPdfUrl() {
        thread(true) {
            // Asks for the PDF location of the document id taken from the prep details and hands
            // response.data, as a string, to an ACTION_VIEW intent.
            DataFacade(activity).schoolRepository.getCurriculumPdf(documentId) { response ->
                response?.apply {
                    val data = response.data
                    downloadPdf(data.toString())
                }
            }
        }
    }

    private fun launchCourse(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun fetchCurriculum() {
        val schoolId = DataManager.schoolInstance.id!!
        val dialog = activity?.showloader()
        thread(true) {
            DataFacade(activity).schoolRepository.getCurriculum(
                schoolId,
                ageGroupId!!
            ) { curriculum ->
                curriculum?.let {
                    // An empty list leaves the stored list unchanged and the screen open; a
                    // non-empty one replaces DataManager.curriculumInfoList and returns to the
                    // previous step.
                    if (curriculum.isNotEmpty()) {
                        DataManager.curriculumInfoList = it

                        for (info: CurriculumInfo in DataManager.curriculumInfoList) {
                            info.term = info.term
                            info.day = info.day
                            info.week = info.week
                            info.subject = info.subject
                            info.status = info.status
                        }

                        activity?.onBackPressed()
                    }
                }
            }
            dialog?.dismiss()
        }
    }

    private fun updateCurriculum() {
        val schoolId = DataManager.schoolInstance.id!!
        thread(true) {
            DataFacade(activity).schoolRepository.curriculumUpdate(
                curriculumId,
                schoolId
            ) { response ->
                response?.apply {
                    activity?.runOnUiThread {
                        // Runs on the UI thread because fetchCurriculum shows the loader dialog
                        // before starting its own worker thread.
                        fetchCurriculum()
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> activity?.onBackPressed()
            R.id.btnComplete -> updateCurriculum()
            R.id.btnDownload -> getPdfUrl()
            R.id.btnViewCourse -> launchCourse(resource_link)
        }
    }
}
