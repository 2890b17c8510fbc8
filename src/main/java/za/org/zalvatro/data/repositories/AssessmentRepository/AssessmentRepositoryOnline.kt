/*
 * Fetches and saves assessment data through AssessmentService and mirrors successful results into
 * AssessmentRepositoryOffline. Each request runs with Fuel's synchronous response call and a Gson
 * deserializer for the expected type. In most methods, success hands the data to the offline store
 * and invokes the caller's callback from that store's completion. On any failure the callback is
 * not invoked; handleAPIError parses the error and shows each message as a toast on the UI thread.
 * The constructor's context is shared by the offline store and the toasts.
 */
package za.org.zalvatro.data.repositories.AssessmentRepository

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
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.BasketItem
import za.org.zalvatro.data.models.SharedAssessmentResponse
import za.org.zalvatro.service.AssessmentService

/**
 * Implements IAssessmentRepository against the server. The context parameter is nullable, but
 * handleAPIError casts it to Activity, so error toasts can be shown only when an Activity was
 * passed; a null or non-Activity context makes that cast throw.
 */
class AssessmentRepositoryOnline(private val context: Context?) : IAssessmentRepository {
    override fun getBasketAssessmentItems(schoolId: Int, ageGroupId: Int, callback: (List<BasketItem>) -> Unit) {
        // Destructures Fuel's (request, response, result) triple and keeps only the result. This
        // call form returns after the request has completed, so the network exchange runs on the
        // calling thread.
        val (_, _, result) = AssessmentService().getBasketAssessmentItems(schoolId, ageGroupId).response(
            object : ResponseDeserializable<List<BasketItem>> {
                override fun deserialize(reader: Reader): List<BasketItem>? {
                    // The anonymous TypeToken subclass keeps the generic List<BasketItem> type at
                    // runtime, so Gson builds BasketItem elements instead of untyped maps; the
                    // same pattern is repeated in every deserializer below.
                    return Gson().fromJson(reader, object : TypeToken<List<BasketItem>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                // The list is stored offline under ageGroupId first; the caller's callback runs
                // only when the offline store invokes its completion.
                offline.storeBasketAssessmentItems(response, ageGroupId) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                // On failure the callback is never called, so a caller waiting on it gets no
                // signal beyond the toasts.
                handleAPIError(result.getException())
            }
        }

    }
    override fun prepareLearnersAssessment(schoolId: Int, assessmentTypeId: Int, callback: () -> Unit) {
        // responseString is used because only success or failure matters here; the body text is
        // discarded and nothing is written to the offline store.
        val (_, _, result) = AssessmentService().prepareLearnerAssessment(schoolId, assessmentTypeId).responseString()
        when (result) {
            is Result.Success -> {
                callback()
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }

    }
    override fun getLearnerAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {
        // The AssessmentType.LEARNER filter is sent with the request and also passed to the
        // offline store along with the returned areas.
        val (_, _, result) = AssessmentService().getAssessmentAreas(AssessmentType.LEARNER).response(
            object : ResponseDeserializable<List<AssessmentArea>> {
                override fun deserialize(reader: Reader): List<AssessmentArea>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentArea>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                offline.getAssessmentAreasSet(response, AssessmentType.LEARNER) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }

    }
    override fun getLearnerAssessmentQuestions(ageGroupId: Int, areaId: Int?, callback: (List<AssessmentQuestion>) -> Unit) {
        // areaId may be null and is forwarded to the service as is; the offline copy is stored
        // with ageGroupId only, not the area.
        val (_, _, result) = AssessmentService().getLearnerAssessmentQuestions(ageGroupId, areaId).response(
            object : ResponseDeserializable<List<AssessmentQuestion>> {
                override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentQuestion>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                offline.getLearnerAssessmentQuestionsSet(response, ageGroupId) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }

    }
    /**
     * Fetches questions for several age groups one request at a time and concatenates them in
     * input order, without writing to the offline store. For example, ids [2, 3] returning 4 and 5
     * questions give one list of 9, the first 4 from group 2. An empty id list sends no request
     * and calls back with an empty list.
     */
    override fun getLearnerAssessmentQuestions(ageGroupIds: List<Int>, callback: (List<AssessmentQuestion>) -> Unit) {
        val responses = mutableListOf<AssessmentQuestion>()

        for (ageGroupId in ageGroupIds) {
            val (_, _, result) = AssessmentService().getLearnerAssessmentQuestions(ageGroupId, null).response(
                object : ResponseDeserializable<List<AssessmentQuestion>> {
                    override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                        return Gson().fromJson(reader, object : TypeToken<List<AssessmentQuestion>>() {}.type)
                    }

                }
            )
            // A failure is reported through handleAPIError and ends the whole call before the
            // callback, so a partial list is never delivered.
            when (result) {
                is Result.Success -> responses.addAll(result.get())
                is Result.Failure -> {
                    handleAPIError(result.getException())
                    return
                }
            }
        }

        callback(responses)
    }
    /**
     * learnerIds shapes only the request; the returned responses are saved offline under
     * ageGroupId before the callback runs.
     */
    override fun getLearnerAssessmentResponses(ageGroupId: Int, areaId: Int?, learnerIds: List<String>, callback: (List<AssessmentResponse>) -> Unit) {
        val (_, _, result) = AssessmentService().getLearnerAssessmentResponses(ageGroupId, areaId, learnerIds).response(
            object : ResponseDeserializable<List<AssessmentResponse>> {
                override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentResponse>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                offline.saveLearnerAssessmentResponse(ageGroupId, response) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }
    /**
     * Multi-group counterpart of the method above. Like the questions loop, it skips the offline
     * store and calls back once with the combined list in input order.
     */
    override fun getLearnerAssessmentResponses(ageGroupIds: List<Int>, callback: (List<AssessmentResponse>) -> Unit) {
        val responses = mutableListOf<AssessmentResponse>()

        for (ageGroupId in ageGroupIds) {
            // Sends a null area and an empty learner list. As with the questions loop, a failure
            // in any iteration is reported through handleAPIError and skips the callback.
            val (_, _, result) = AssessmentService().getLearnerAssessmentResponses(ageGroupId, null, listOf()).response(
                object : ResponseDeserializable<List<AssessmentResponse>> {
                    override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                        return Gson().fromJson(reader, object : TypeToken<List<AssessmentResponse>>() {}.type)
                    }

                }
            )
            when (result) {
                is Result.Success -> responses.addAll(result.get())
                is Result.Failure -> {
                    handleAPIError(result.getException())
                    return
                }
            }
        }

        callback(responses)
    }
    override fun saveLearnerAssessmentResponse(ageGroupId: Int, responses: List<AssessmentResponse>, callback: () -> Unit) {
        // The server write comes first, and the local save follows only a success. A failed upload
        // therefore never reaches the offline store and never calls the callback.
        val (_, _, result) = AssessmentService().storeLearnerAssessmentResponses(ageGroupId, responses).responseString()
        when (result) {
            is Result.Success -> {
                offline.saveLearnerAssessmentResponse(ageGroupId, responses) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }
    override fun getStaffAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {
        // Mirrors getLearnerAssessmentAreas, with AssessmentType.TEACHER as both the request
        // filter and the value passed to the offline store.
        val (_, _, result) = AssessmentService().getAssessmentAreas(AssessmentType.TEACHER).response(
            object : ResponseDeserializable<List<AssessmentArea>> {
                override fun deserialize(reader: Reader): List<AssessmentArea>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentArea>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                offline.getAssessmentAreasSet(response, AssessmentType.TEACHER) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }

    }
    override fun getStaffAssessmentQuestions(areaId: Int?, callback: (List<AssessmentQuestion>) -> Unit) {
        // A null areaId is forwarded to the service. The offline set is stored from the response
        // alone, with no area or age group argument.
        val (_, _, result) = AssessmentService().getStaffAssessmentQuestions(areaId).response(
            object : ResponseDeserializable<List<AssessmentQuestion>> {
                override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentQuestion>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                offline.getStaffAssessmentQuestionsSet(response) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }

    }
    override fun getStaffAssessmentResponses(areaId: Int?, staffIds: List<String>, callback: (List<AssessmentResponse>) -> Unit) {
        // staffIds is used only in the request; the whole response list is saved offline before
        // the callback.
        val (_, _, result) = AssessmentService().getStaffAssessmentResponses(areaId, staffIds).response(
            object : ResponseDeserializable<List<AssessmentResponse>> {
                override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentResponse>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                offline.saveStaffAssessmentResponse(response) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }
    override fun saveStaffAssessmentResponse(responses: List<AssessmentResponse>, callback: () -> Unit) {
        // Uses the same order as saveLearnerAssessmentResponse: upload first, then cache locally,
        // then call back. No age group is involved.
        val (_, _, result) = AssessmentService().storeStaffAssessmentResponses(responses).responseString()
        when (result) {
            is Result.Success -> {
                offline.saveStaffAssessmentResponse(responses) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }

    }
    /**
     * Returns the shared assessments for one staff member directly to the callback, without
     * caching them offline.
     */
    override fun getSharedStaffAssessmentResponse(staffId: String, callback: (List<AssessmentResponse>) -> Unit) {
        val (_, _, result) = AssessmentService().getSharedStaffAssessmentByStaffId(staffId).response(
            object : ResponseDeserializable<List<AssessmentResponse>> {
                override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentResponse>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                callback(response)
            }
            is Result.Failure -> {
                // A 404 produces no toast, but the callback is not called either, so the caller
                // hears nothing in that case. Every other failure status goes through
                // handleAPIError.
                if (result.getException().response.statusCode != 404) {
                    handleAPIError(result.getException())
                }
            }
        }
    }
    override fun saveSharedStaffAssessment(response: SharedAssessmentResponse, callback: () -> Unit) {
        // The server's reply is parsed as a SharedAssessmentResponse but not used. On success, the
        // object the caller passed in is what gets stored offline.
        val (_, _, result) = AssessmentService().saveSharedStaffAssessment(response).response(
            object : ResponseDeserializable<SharedAssessmentResponse> {
                override fun deserialize(reader: Reader): SharedAssessmentResponse? {
                    return Gson().fromJson(reader, object : TypeToken<SharedAssessmentResponse>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                offline.saveSharedStaffAssessment(response) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }
    override fun getAssessmentComment(
        learner_id: String,
        staff_id: String,
        franchisee_id: String,
        assessmentId: Int,
        callback: (AssessmentComments) -> Unit
    ) {
        // Looks up comments for one combination of learner, staff member, franchisee and
        // assessment, and passes the result on without caching it.
        val (_, _, result) = AssessmentService().getAssessmentComment(learner_id, staff_id, franchisee_id, assessmentId).response(
            object : ResponseDeserializable<AssessmentComments> {
                override fun deserialize(reader: Reader): AssessmentComments? {
                    return Gson().fromJson(reader, object : TypeToken<AssessmentComments>() {}.type)
                }
            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                callback(response)
            }
            is Result.Failure -> {
                // A 400 status is silenced the same way the shared lookup silences 404: no toast
                // and no callback. Any other status is reported.
                if (result.getException().response.statusCode != 400) {
                    handleAPIError(result.getException())
                }
            }
        }
    }
    override fun saveAssessmentComment(responses: AssessmentComments, assessmentId: Int, callback: () -> Unit) {
        // Only success or failure matters here. The body is parsed with a SharedAssessmentResponse
        // deserializer and then dropped, and on success the caller's comments object is cached
        // offline.
        val (_, _, result) = AssessmentService().saveAssessmentComment(responses, assessmentId).response(
            object : ResponseDeserializable<SharedAssessmentResponse> {
                override fun deserialize(reader: Reader): SharedAssessmentResponse? {
                    return Gson().fromJson(reader, object : TypeToken<SharedAssessmentResponse>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                offline.saveAssessmentComment(responses, assessmentId) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }

    }
    override fun getCompetenciesLearnerAssessmentQuestions(ageGroupId: Int, callback: (List<AssessmentQuestion>) -> Unit){
        val (_, _, result) = AssessmentService().getCompetenciesLearnerAssessmentQuestions(ageGroupId).response(
            object : ResponseDeserializable<List<AssessmentQuestion>> {
                override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentQuestion>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                // Unlike the other fetches, the offline store gets an empty completion and the
                // callback runs straight after the call. The caller may therefore be notified
                // before the offline store calls its completion.
                offline.getCompetenciesLearnerAssessmentQuestionsSet(response, ageGroupId) {}
                callback(response)
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }
    override fun getCompetenciesLearnerAssessmentResponses(ageGroupId: Int, learnerIds: List<String>, callback: (List<AssessmentResponse>) -> Unit){
        val (_, _, result) = AssessmentService().getCompetenciesLearnerAssessmentResponses(ageGroupId, learnerIds).response(
            object : ResponseDeserializable<List<AssessmentResponse>> {
                override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                    return Gson().fromJson(reader, object : TypeToken<List<AssessmentResponse>>() {}.type)
                }

            }
        )
        when (result) {
            is Result.Success -> {
                val response = result.get()
                // Cached under ageGroupId before the callback, matching
                // getLearnerAssessmentResponses.
                offline.saveCompetenciesLearnerAssessmentResponse(ageGroupId, response) {
                    callback(response)
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }
    override fun saveCompetenciesLearnerAssessmentResponse(ageGroupId: Int, responses: List<AssessmentResponse>, callback: () -> Unit){
        // Uploads first and caches only on success, as in the other save methods.
        val (_, _, result) = AssessmentService().storeCompetenciesLearnerAssessmentResponses(ageGroupId, responses).responseString()
        when (result) {
            is Result.Success -> {
                offline.saveCompetenciesLearnerAssessmentResponse(ageGroupId, responses) {
                    callback()
                }
            }
            is Result.Failure -> {
                handleAPIError(result.getException())
            }
        }
    }
    /**
     * Although declared after the methods, this property is initialized during construction,
     * before any method can run. It is built from the same context used for toasts.
     */
    private val offline = AssessmentRepositoryOffline(context)

    /**
     * Reports a failed request to the user. It is reached only from Failure branches and never
     * invokes a caller's callback.
     */
    private fun handleAPIError(ex: FuelError) {

        // Standard output on Android goes to the system log, so this records the full FuelError
        // even when no toast text can be parsed.
        println(ex)
        // A 2xx status on a failed result means the HTTP exchange itself succeeded, so the error
        // text comes from the exception message. Otherwise the response body is read as the
        // server's JSON error payload. Either string is then parsed by Utils.handleAPIError into
        // the messages to show.
        val json =
            if (ex.response.isSuccessful) ex.message.toSafeString()
            else ex.response.body().asString("application/json")

        //parse api errors
        val errors = Utils.handleAPIError(json)

        (context as Activity).runOnUiThread {
            // The requests block their thread, so this may be called off the UI thread;
            // runOnUiThread moves the toasts onto it. map is used only for its side effect: one
            // long toast per parsed message, and none if the list is empty.
            errors.map { s ->
                Toast.makeText(context, s, Toast.LENGTH_LONG).show()
            }
        }
    }
}
