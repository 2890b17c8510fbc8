/*
 * Learner data is fetched and changed through the remote LearnerService, and each successful
 * result is mirrored into a local LearnerRepositoryOffline before it reaches the caller. Every
 * method makes a blocking Fuel request, lets Gson deserialise the reply, and then takes one of two
 * paths. On failure, handleAPIError shows the server's messages as toasts. On success, the offline
 * store is written first, and the caller's callback runs from inside the offline callback. Because
 * the requests block, callers must invoke these methods off Android's main thread.
 */
package za.org.zalvatro.data.repositories.LearnerRepository

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerFeeHistoryRecord
import za.org.zalvatro.data.models.LearnerPaymentRecord
import za.org.zalvatro.service.LearnerService

/**
 * Treats the server as the source of truth, and only writes local data after the server has
 * accepted or returned it.
 */
class LearnerRepositoryOnline(private val context: Context?) : ILearnerRepository {

    /**
     * Shares the same context; every success path here, except getLearner, goes through it before
     * the caller is notified.
     */
    private val offline = LearnerRepositoryOffline(context)

    override fun enrolLearner(
        learner: Learner,
        schoolId: Int,
        callback: (enrolledLearner: Learner) -> Unit
    ) {
        // The destructuring keeps only the Result, discarding the request and raw response.
        val (_, _, result) = LearnerService().enrolLearner(learner, schoolId).responseObject<Learner>()
        when (result) {
            is Result.Failure -> {
                // On failure the callback is never invoked, so a caller waiting on it gets no
                // completion signal.
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                val newLearner = result.value
                // The learner returned by the server, not the argument, is what gets stored and
                // handed to the callback.
                offline.enrolLearner(newLearner, schoolId, {

                    callback(newLearner)
                })
            }

        }
    }

    override fun enrolLearnerTemp(
        learnerName: String,
        learnerId: String?,
        schoolId: Int,
        ageGroupId: Int,
        classId: String,
        callback: (enrolledLearner: Learner) -> Unit
    ) {
        // Only the name, school, age group and class go to the server.
        val (_, _, result) = LearnerService().enrolLearnerTemp(learnerName, schoolId, ageGroupId, classId).responseObject<Learner>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                val newLearner = result.value
                // The local copy is keyed by the id the server assigned, converted with
                // toSafeString.
                offline.enrolLearnerTemp(learnerName, newLearner.id.toSafeString(), schoolId, ageGroupId, classId, {

                    callback(newLearner)
                })
            }

        }
    }

    override fun findLearnersByParent(parentId: Int, callback: (List<Learner>) -> Unit) {
        val (_, _, result) = LearnerService().findParentLearners(parentId).responseObject<List<Learner>>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                val learners = result.value
                // No school id is given to the local store here, unlike findLearners, because the
                // lookup is by parent.
                offline.findLearnersSet(learners, null, {

                    callback(learners)
                })
            }

        }
    }

    override fun findLearners(schoolId: Int, callback: (List<Learner>) -> Unit) {
        // Only the school id is supplied; the three other service arguments are null.
        val (_, _, result) = LearnerService().findLearners(schoolId, null, null, null).responseObject<List<Learner>>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                val learners = result.value
                offline.findLearnersSet(learners, schoolId, {

                    callback(learners)
                })
            }

        }
    }

    override fun getLearner(schoolId: Int, learnerId: String, callback: (learner: Learner?) -> Unit) {
        val (_, _, result) = LearnerService().getLearner(schoolId, learnerId).responseObject<Learner>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {

                // The fetched learner goes straight to the caller with no local write.
                callback(result.value)
            }

        }
    }

    override fun activateLearner(schoolId: Int, learnerId: String, callback: () -> Unit) {
        // The response body is read as a plain string and ignored; only success or failure
        // matters.
        val (_, _, result) = LearnerService().activate(schoolId, learnerId).responseString()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {

                // The local learner is activated only after the server confirms the change.
                offline.activateLearner(schoolId, learnerId, {

                    callback()
                })
            }

        }
    }

    override fun markLearnerLeft(schoolId: Int, learnerId: String, leavingReason: String, dateOfLeaving: String, callback: () -> Unit) {
        val (_, _, result) = LearnerService().markLeft(schoolId, learnerId, leavingReason, dateOfLeaving).responseString()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {

                // The same leaving reason and date sent to the server are recorded locally.
                offline.markLearnerLeft(schoolId, learnerId, leavingReason, dateOfLeaving, {

                    callback()
                })
            }

        }
    }

    override fun editLearner(
        learner: Learner,
        schoolId: Int,
        callback: (enrolledLearner: Learner) -> Unit
    ) {
        val (_, _, result) = LearnerService().editLearner(learner, schoolId).responseObject<Learner>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                val newLearner = result.value
                // The local copy is written from the server's copy, which the callback also
                // receives.
                offline.editLearner(newLearner, schoolId, {

                    callback(newLearner)
                })
            }

        }
    }

    override fun getLearnerAttendance(
        schoolId: Int,
        classId: String,
        learnerId: String,
        fromDate: String,
        toDate: String,
        callback: (attendance: List<LearnerAttendance>) -> Unit
    ) {
        // Named arguments map onto the service's snake_case parameter names.
        val (_, _, result) = LearnerService().getAttendance(
            learnerId = learnerId,
            schoolId = schoolId,
            classId = classId,
            start_date = fromDate,
            end_date = toDate
        ).responseObject<List<LearnerAttendance>>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                val attendance = result.value
                // The whole query key is passed along with the list so the local store receives
                // the same school, class, learner and date range.
                offline.getLearnerAttendanceSet(attendance, schoolId, classId, learnerId, fromDate, toDate, {

                    callback(attendance)
                })
            }

        }
    }

    override fun getLearnerPaymentRecords(
        schoolId: Int,
        learnerId: String,
        callback: (schoolPaymentRecord: LearnerPaymentRecord?) -> Unit
    ) {
        val (_, _, result) = LearnerService().getLearnerPaymentRecords(
            schoolId,
            learnerId
        ).responseObject<List<LearnerPaymentRecord>>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                val records = result.value
                offline.getLearnerPaymentRecordsSet(records, schoolId, {
                    // Every record is stored, but the callback gets only the first one, or null
                    // when the server returns an empty list.
                    callback(records.firstOrNull())
                })
            }

        }
    }

    override fun getLearnerFeeHistory(
        learnerId: String,
        callback: (learnerFeeHistory: List<LearnerFeeHistoryRecord>) -> Unit
    ) {
        val (_, _, result) = LearnerService().getLearnerFeeHistory(
            learnerId
        ).responseObject<List<LearnerFeeHistoryRecord>>()
        when (result) {
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
            is Result.Success -> {
                // Cached, so the offline repository can read it back.
                offline.getLearnerFeeHistorySet(result.value) { callback(result.value) }
            }

        }
    }

    /**
     * Chooses the error text to parse. If the HTTP status is 2xx yet the call failed, the
     * exception message is used. Otherwise the raw response body is read as JSON text; a 400 reply
     * with an error body, for example, passes that body on.
     */
    private fun handleAPIError(ex: FuelError) {
        // Writes the full exception to standard output before any parsing.
        println(ex)
        val msg = if (ex.response.isSuccessful) {
            ex.message.toSafeString()
        }else{
            ex.response.body().asString("application/json")
        }
        // Utils.handleAPIError turns the text into the list of messages shown below.
        val errors = Utils.handleAPIError(msg)
        // Each API error message is shown as a toast on the UI thread
        (context as Activity).runOnUiThread {
            for (error in errors) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            }
        }
    }

}
