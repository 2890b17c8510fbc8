/*
 * Implements the class repository against the server: each operation sends its request through
 * ClassService and waits for the answer, using Fuel's blocking response calls. On success, the
 * result is written into a ClassRepositoryOffline copy, and the caller's callback runs from inside
 * that offline call, so local data is updated before the caller hears back. On failure, the
 * offline store is left alone and the caller's callback is never invoked. Instead, handleAPIError
 * turns the error into messages and shows them as toasts on the UI thread. Because the requests
 * block, these methods must run off Android's main thread.
 */
package za.org.zalvatro.data.repositories.ClassRepository

import android.app.Activity
import android.content.Context
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Reader

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerAttendanceSummary
import za.org.zalvatro.service.ClassService

/**
 * The context may be null here, but on failure it is cast to Activity, so it has to be an Activity
 * for errors to be reported.
 */
class ClassRepositoryOnline(private val context: Context?) : IClassRepository {
    /**
     * Local mirror built from the same context; it is written only after the server has accepted a
     * change.
     */
    private val offline = ClassRepositoryOffline(context)

    override fun addClass(classInfo: ClassInfo, schoolId: Int, callback: (ClassInfo) -> Unit) {
        val gson = Gson()
        // Fuel returns a triple of request, response and result; only the result is used, and the
        // body is parsed by the Gson deserializer below.
        val (_, _, result) = ClassService().addClass(classInfo, schoolId)
                .response(object : ResponseDeserializable<ClassInfo> {
                    override fun deserialize(reader: Reader): ClassInfo? {

                        val type = object : TypeToken<ClassInfo>() {}.type
                        return gson.fromJson(reader, type)
                    }
                })
        // Success stores the ClassInfo the server sent back, not the caller's argument, and
        // forwards whatever the offline repository hands to its callback.
        when (result) {
            is Result.Success -> {
                val info = result.get()
                offline.addClass(info, schoolId) {
                    callback(it)
                }
            }
            is Result.Failure -> {
                // The callback is skipped here, so a caller waiting on it gets only the toast.
                handleAPIError(result.getException())
            }
        }
    }

    override fun renameClass(classInfo: ClassInfo, schoolId: Int, callback: (ClassInfo) -> Unit) {
        val gson = Gson()
        val (_, _, result) = ClassService().renameClassInfo(classInfo, schoolId)
                .response(object : ResponseDeserializable<ClassInfo> {
                    override fun deserialize(reader: Reader): ClassInfo? {

                        val type = object : TypeToken<ClassInfo>() {}.type
                        return gson.fromJson(reader, type)
                    }
                })
        when (result) {
            is Result.Success -> {
                val info = result.get()
                offline.renameClass(info, schoolId) {
                    callback(it)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    override fun moveClassLearners(schoolId: Int, classId: String, learners: List<Learner>, callback: () -> Unit) {
        // The body is read as a plain string and then ignored; only whether the request succeeded
        // decides what happens next.
        val (_, _, result) = ClassService().moveClassLearners(schoolId, classId, learners).responseString()

        when (result) {
            is Result.Success -> {
                // The server returns no data here, so the offline store gets the same learners
                // list that was sent.
                offline.moveClassLearners(schoolId, classId, learners) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    /**
     * The parameter i is passed unchanged both to the server call and to the offline call.
     */
    override fun moveAgeGroupLearners(schoolId: Int, i: Int, learners: List<Learner>, callback: () -> Unit) {
        val (_, _, result) = ClassService().moveAgeGroupLearners(schoolId, i, learners).responseString()

        when (result) {
            is Result.Success -> {
                offline.moveAgeGroupLearners(schoolId, i, learners) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    override fun MarkLearnerAsGraduate(schoolId: Int, learners: List<Learner>, callback: () -> Unit) {
        // Follows the same pattern as the other moves: if the server accepts the change, the same
        // learners are marked in the offline store.
        val (_, _, result) = ClassService().MarkLearnerAsGraduate(schoolId, learners).responseString()

        when (result) {
            is Result.Success -> {
                offline.MarkLearnerAsGraduate(schoolId, learners) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    override fun moveClass(schoolId: Int, classId: String, callback: () -> Unit) {
        // The result body is discarded, as in the other string-response calls.
        val (_, _, result) = ClassService().moveClassInfo(schoolId, classId).responseString()

        when (result) {
            is Result.Success -> {
                offline.moveClass(schoolId, classId) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    override fun getClassAttendanceSummary(schoolId: Int, classId: String, fromDate: String, toDate: String, callback: (List<LearnerAttendanceSummary>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = ClassService().getClassAttendanceSummary(schoolId, classId, fromDate, toDate)
                .response(object : ResponseDeserializable<List<LearnerAttendanceSummary>> {
                    override fun deserialize(reader: Reader): List<LearnerAttendanceSummary>? {

                        // The TypeToken keeps the element type of the generic List, which would
                        // otherwise be lost to erasure, so Gson can build LearnerAttendanceSummary
                        // objects.
                        val type = object : TypeToken<List<LearnerAttendanceSummary>>() {}.type
                        return gson.fromJson(reader, type)
                    }
                })
        when (result) {
            is Result.Success -> {
                val list = result.get()
                // The fetched list is saved offline together with its date range, and the callback
                // receives the server's list rather than anything the offline call produces.
                offline.getClassAttendanceSummarySet(list, schoolId, classId, fromDate, toDate) {
                    callback(list)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    override fun getClassAttendance(schoolId: Int, classId: String, fromDate: String, toDate: String, callback: (List<LearnerAttendance>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = ClassService().getClassAttendance(schoolId, classId, fromDate, toDate)
                .response(object : ResponseDeserializable<List<LearnerAttendance>> {
                    override fun deserialize(reader: Reader): List<LearnerAttendance> ?{

                        val type = object : TypeToken<List<LearnerAttendance>>() {}.type
                        return gson.fromJson(reader, type)
                    }
                })
        when (result) {
            is Result.Success -> {
                val response = result.get()
                // The same caching applies to raw attendance: the records are stored with the
                // school, class and date range, then handed to the caller.
                offline.getClassAttendanceSet(response, schoolId, classId, fromDate, toDate) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    override fun recordClassAttendance(data: List<LearnerAttendance>, schoolId: Int, classId: String, attendanceDate: String, callback: () -> Unit) {
        // attendanceDate is not sent to the server; only the offline store uses it.
        val (_, _, result) = ClassService().recordClassAttendance(data, schoolId, classId).responseString()

        when (result) {
            is Result.Success -> {
                offline.recordClassAttendance(data, schoolId, classId, attendanceDate) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }

    /**
     * Reports a failed request: it picks the error text, lets Utils turn it into messages, and
     * shows them to the user.
     */
    private fun handleAPIError(ex: FuelError) {
        System.out.println(ex)
        var json = ""
        // Fuel can fail even when the HTTP status is successful, for example when deserializing
        // the body fails; in that case the exception message is used. Otherwise the error response
        // body is read as JSON.
        if (ex.response.isSuccessful)
            json = ex.message.toSafeString()
        else
            json = ex.response.body().asString("application/json")

        val errors = Utils.handleAPIError(json)

        // show toast message
        val activity = context as Activity
        // Toasts must be created on the UI thread, while this method runs on the request's thread.
        // One long toast is shown per message, and an empty collection shows nothing.
        activity.runOnUiThread {
            for(error in errors) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            }
        }
    }

}
