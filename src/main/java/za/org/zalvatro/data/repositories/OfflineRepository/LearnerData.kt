/*
 * Reads learner records that were changed on the device while offline and are still pending
 * upload: new enrolments, edits, attendance, learners marked as left, and assessment responses.
 * Most tables keep the record as JSON in data_row and mark pending rows with offline=1. In the
 * learners table, new_id further splits them into rows created on the device (1) and edits to
 * existing learners (0). Each reader opens LocalDB, walks the cursor inside use so the cursor is
 * closed even on error, and closes the database in finally. deleteEnrolledLearner is the only
 * write: it clears offline enrolments once they are sent. Failures are shown as toasts, and the
 * caller receives the partial list.
 */
package za.org.zalvatro.data.repositories.OfflineRepository

import android.app.Activity
import android.content.Context
import android.widget.Toast

import com.google.gson.Gson

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerLeft
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * The context may be null in the type, but the error path needs it to be an Activity.
 */
class LearnerData(private val context: Context?) {
    /**
     * Returns learners enrolled on this device for the school that have not yet been sent, that
     * is, rows with new_id=1.
     */
    fun getEnrolledLearners(schoolId: Int): List<Learner> {
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        val learners = mutableListOf<Learner>()

        try {
            // The use block closes the cursor both when the loop ends and when Gson or getString
            // throws.
            dbr.rawQuery("SELECT * FROM learners WHERE school_id=? and offline=1 and new_id=1", arrayOf(schoolId.toString())).use { cur ->
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val learner: Learner = Gson().fromJson(data, Learner::class.java)

                    learners.add(learner)
                } while (cur.moveToNext())
            }
            }

        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }

        return learners
    }

    /**
     * Once Sync has sent a learner enrolled offline, drops the row made on this device. A row that
     * the server's copy replaced (same id) is no longer new_id=1 and stays.
     */
    fun deleteEnrolledLearner(learnerId: String) {
        val db = LocalDB(context)
        val dbw = db.writableDatabase

        try {
            dbw.delete("learners", "learner_id=? and new_id=1", arrayOf(learnerId))
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbw.close()
        }
    }

    /**
     * Returns pending edits to learners that already existed before the edit, that is, rows with
     * new_id=0 and offline=1. deleteEnrolledLearner never removes these rows.
     */
    fun getEditedLearners(schoolId: Int): List<Learner> {
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        val learners = mutableListOf<Learner>()

        try {
            dbr.rawQuery("SELECT * FROM learners WHERE school_id=? and offline=1 and new_id=0", arrayOf(schoolId.toString())).use { cur ->
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val learner: Learner = Gson().fromJson(data, Learner::class.java)

                    learners.add(learner)
                } while (cur.moveToNext())
            }
            }

        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }

        return learners
    }

    /**
     * Returns every pending attendance row for the school, across all classes and dates.
     */
    fun getLearnerAttendance(schoolId: Int): List<LearnerAttendance> {
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        val learnersAttendance = mutableListOf<LearnerAttendance>()

        try {
            dbr.rawQuery("SELECT * FROM learners_attendance WHERE school_id=? and offline=1", arrayOf(schoolId.toString())).use { cur ->
            if (cur.moveToFirst()) {
                do {
                    val data = cur.getString(cur.getColumnIndex("data_row"))
                    val learnerAttendance: LearnerAttendance = Gson().fromJson(data, LearnerAttendance::class.java)

                    learnersAttendance.add(learnerAttendance)
                } while (cur.moveToNext())
            }
            }

        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }

        return learnersAttendance
    }

    /**
     * Unlike the other readers, this one builds each LearnerLeft from separate columns instead of
     * parsing JSON. The reason column fills leaving_reason, and the date_left column fills
     * leaving_date.
     */
    fun getLearnersLeft(schoolId: Int): List<LearnerLeft> {
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        val result = mutableListOf<LearnerLeft>()

        try {
            dbr.rawQuery("SELECT * FROM learners_marked_left WHERE school_id=? and offline=1", arrayOf(schoolId.toString())).use { cur ->
            if (cur.moveToFirst()) {
                do {
                    val learnerLeft = LearnerLeft(
                            learner_id = cur.getString(cur.getColumnIndex("learner_id")),
                            leaving_reason = cur.getString(cur.getColumnIndex("reason")),
                            leaving_date = cur.getString(cur.getColumnIndex("date_left")))
                    result.add(learnerLeft)
                } while (cur.moveToNext())
            }
            }

        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }

        return result
    }

    /**
     * Has no school filter, so pending responses from every school on the device are returned.
     * Rows whose age_group_id is null are left out. The selection arguments are null because the
     * query has no placeholders.
     */
    fun getLearnerAssessment(): List<AssessmentResponse> {
        var assessment = mutableListOf<AssessmentResponse>()
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        try {
            dbr.rawQuery("SELECT * FROM assessment_responses WHERE age_group_id IS NOT NULL and offline=1", null).use { cur ->
            if (cur.moveToFirst()) {
                do {
                    val assessmentResponse = cur.getString(cur.getColumnIndex("data_row"))
                    val response: AssessmentResponse = Gson().fromJson(assessmentResponse, AssessmentResponse::class.java)
                    assessment.add(response)
                } while (cur.moveToNext())
            }
            }
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }
        return assessment
    }

    /**
     * Same query shape as getLearnerAssessment, but reads from the competencies response table.
     */
    fun getCompetenciesLearnerAssessment(): List<AssessmentResponse> {
        var assessment = mutableListOf<AssessmentResponse>()
        val db = LocalDB(context)
        val dbr = db.readableDatabase
        try {
            dbr.rawQuery("SELECT * FROM assessment_competencies_responses WHERE age_group_id IS NOT NULL and offline=1", null).use { cur ->
            if (cur.moveToFirst()) {
                do {
                    val assessmentResponse = cur.getString(cur.getColumnIndex("data_row"))
                    val response: AssessmentResponse = Gson().fromJson(assessmentResponse, AssessmentResponse::class.java)
                    assessment.add(response)
                } while (cur.moveToNext())
            }
            }
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            dbr.close()
        }
        return assessment
    }

    /**
     * Prints the exception, then posts one long toast for each message returned by
     * Utils.handleAPIError. The cast to Activity throws if the context is not an Activity.
     */
    private fun handleAPIError(ex: Exception) {
        println(ex)
        val errorMessages = Utils.handleAPIError(ex.message.toSafeString())
        (context as Activity).runOnUiThread {
            for (errorMessage in errorMessages) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
