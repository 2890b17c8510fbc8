/*
 * Keeps assessment areas, questions, responses, shared responses, comments and basket items in a
 * local SQLite database through LocalDB. Every row stores the whole model as Gson JSON in
 * data_row, next to a few key columns that are used only to select and delete rows. Readers parse
 * data_row back into models, and some of them then filter in memory. The internal set and store
 * methods fill the tables from lists passed in, while the save methods write the user's entries
 * and set an offline flag on each row. Each method opens its own connection and closes it before
 * returning, and errors that a method catches go to handleAPIError instead of the callback.
 */
package za.org.zalvatro.data.repositories.AssessmentRepository

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.BasketItem
import za.org.zalvatro.data.models.SharedAssessmentResponse
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * context is nullable, and the offline flag falls back to 0 when it is null. handleAPIError casts
 * context to Activity, so showing errors needs an Activity context.
 */
class AssessmentRepositoryOffline(private val context: Context?) : IAssessmentRepository {


    /**
     * Selects the rows whose assessment_type_id is the LEARNER type's apply() value and parses
     * each data_row into an AssessmentArea. The callback gets them in cursor order, or an empty
     * list when no rows match. On any exception the callback is not called and the error goes to
     * handleAPIError.
     */
    override fun getLearnerAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {

        val dbHelper = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query = "SELECT * FROM assessment_areas WHERE assessment_type_id=?"

        try {
            val cursor = db.rawQuery(
                query,
                arrayOf(AssessmentType.LEARNER.apply().toString())
            )
            val list: ArrayList<AssessmentArea> = ArrayList()
            // moveToFirst returns false on an empty cursor, so the do-while body never runs then.
            // cursor.use closes the cursor even if parsing throws.
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    // data_row is looked up by name, so the column order of SELECT * does not
                    // matter. Only this JSON column is read; the key columns serve just the WHERE
                    // clause.
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(data_row, AssessmentArea::class.java)
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            // The callback runs synchronously on the calling thread while the database is still
            // open.
            callback(list)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            // Closing in finally releases the connection on both success and error.
            db.close()
        }
    }

    /**
     * Loads the questions for one age group, then narrows them by area in memory. A null areaId
     * keeps every question, while areaId 2 keeps only the questions whose development_area_id is
     * 2.
     */
    override fun getLearnerAssessmentQuestions(
        ageGroupId: Int,
        areaId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_questions WHERE age_group_id=?"


        try {


            val cursor = db.rawQuery(
                query,
                arrayOf(
                    ageGroupId.toString()
                )
            )
            val list: ArrayList<AssessmentQuestion> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentQuestion::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            // The filter compares the development_area_id parsed from data_row, not a SQL column.
            var filteredList = list.filter {
                it.development_area_id==areaId || areaId==null
            }
            callback(filteredList)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Loads the questions for several age groups in one query and applies no area filter.
     */
    override fun getLearnerAssessmentQuestions(
        ageGroupIds: List<Int>,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        // One placeholder per id: for ids [3, 4, 5], joinToString gives "?, ?, ?", so the query
        // ends IN (?, ?, ?). The mapped string array binds the ids in the same order.
        val query =
            "SELECT * FROM assessment_questions WHERE age_group_id IN (${ageGroupIds.joinToString { "?" }})"

        try {


            val cursor = db.rawQuery(
                query,
                ageGroupIds.map { it.toString() }.toTypedArray()
            )
            val list: ArrayList<AssessmentQuestion> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentQuestion::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            callback(list)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Loads one age group's responses, then filters them in memory by area and learner. A null
     * areaId or an empty learnerIds means no restriction on that field. With areaId 1 and
     * learnerIds ["a"], only responses with development_area_id 1 and learner_id "a" remain.
     */
    override fun getLearnerAssessmentResponses(
        ageGroupId: Int,
        areaId: Int?,
        learnerIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_responses WHERE age_group_id=?"


        try {


            val cursor = db.rawQuery(
                query,
                arrayOf(
                    ageGroupId.toString()
                )
            )
            val list: ArrayList<AssessmentResponse> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentResponse::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            // contains on a List<String> uses equals, so a learner_id must match an entry exactly.
            val filteredList = list.filter { item ->
                (item.development_area_id == areaId || areaId == null) &&
                (if (learnerIds.isNotEmpty()) learnerIds.contains(item.learner_id) else true)
            }
            callback(filteredList)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Uses the same IN-list pattern as the multi-age-group question query and returns every stored
     * response for those groups, unfiltered.
     */
    override fun getLearnerAssessmentResponses(
        ageGroupIds: List<Int>,
        callback: (List<AssessmentResponse>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_responses WHERE age_group_id IN (${ageGroupIds.joinToString { "?" }})"

        try {

            val cursor = db.rawQuery(
                query,
                ageGroupIds.map { it.toString() }.toTypedArray()
            )
            val list: ArrayList<AssessmentResponse> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentResponse::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            callback(list)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /** An answer without a date is made now, in the server's "yyyy-MM-dd HH:mm:ss" form. */
    private fun dated(response: AssessmentResponse) = response.copy(created_at = response.created_at.orEmpty()
        .ifEmpty { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date()) })

    /**
     * Stores each learner response as a replace: inside one transaction, the row with the same age
     * group, learner and question is deleted and a new one is inserted. If any step throws,
     * endTransaction rolls back every row of this call, the callback is skipped, and the error
     * goes to handleAPIError.
     */
    override fun saveLearnerAssessmentResponse(
        ageGroupId: Int,
        responses: List<AssessmentResponse>,
        callback: () -> Unit
    ) {
        val  dbHelper = LocalDB(context)
        val db = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            try {
                // The delete runs before each insert, so at most one row per (age_group_id,
                // learner_id, question_id) comes from this method. If responses holds the same key
                // twice, only the last one is kept.
                responses.forEach { response ->
                    db.delete(
                        "assessment_responses",
                        "age_group_id=? and learner_id=? and question_id=?",
                        arrayOf(ageGroupId.toString(), response.learner_id.toString(), response.question_id .toString())
                    )
                    val values = ContentValues()
                    values.put("question_id", response.question_id)
                    values.put("age_group_id", ageGroupId)
                    values.put("learner_id", response.learner_id)
                    // offline holds the result of isNotConnected() converted with toInt, or 0 when
                    // context is null.
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    // dated fills an empty or null created_at with the current time before
                    // serializing. A response that already has a created_at keeps it.
                    values.put("data_row", Gson().toJson(dated(response)))
                    db.insert("assessment_responses", null, values)
                }
                // Without this call, endTransaction would roll back the deletes and inserts above.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            db.close()
        }
    }


    /**
     * Reads TEACHER-type areas the same way as the learner areas. The assessment_type_id column is
     * the only thing that separates the two kinds in the shared table.
     */
    override fun getStaffAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {
        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query = "SELECT * FROM assessment_areas WHERE assessment_type_id=?"

        try {
            val cursor = db.rawQuery(
                query,
                arrayOf(AssessmentType.TEACHER.apply().toString())
            )
            val list: ArrayList<AssessmentArea> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(data_row, AssessmentArea::class.java)
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            callback(list)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    override fun getStaffAssessmentQuestions(
        areaId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        // Staff questions share assessment_questions with learner questions and are told apart by
        // a NULL age_group_id. The query therefore uses IS NULL, since a comparison with = never
        // matches NULL in SQL. Area filtering then works as in the learner version.
        val query =
            "SELECT * FROM assessment_questions WHERE age_group_id is null"

        try {


            val cursor = db.rawQuery(
                query,
                null
            )
            val list: ArrayList<AssessmentQuestion> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentQuestion::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            var filteredList = list.filter {
                it.development_area_id==areaId || areaId==null
            }
            callback(filteredList)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Reads all staff responses, which are the rows with a NULL age_group_id, and filters them in
     * memory. A null areaId keeps every area and an empty staffIds keeps every staff member;
     * otherwise staff_id must appear in staffIds.
     */
    override fun getStaffAssessmentResponses(
        areaId: Int?,
        staffIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_responses WHERE age_group_id is null"


        try {


            val cursor = db.rawQuery(
                query,
                null
            )
            val list: ArrayList<AssessmentResponse> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentResponse::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }

            val filteredList = list.filter { item ->
                (item.development_area_id == areaId || areaId == null) &&
                        (if (staffIds.isNotEmpty()) staffIds.contains(item.staff_id) else true)
            }
            callback(filteredList)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Replaces each staff response, keyed by staff_id and question_id among the rows with a NULL
     * age_group_id, all in one transaction. Rollback and error handling work as in the learner
     * save.
     */
    override fun saveStaffAssessmentResponse(
        responses: List<AssessmentResponse>,
        callback: () -> Unit
    ) {
        val dbHelper = LocalDB(context)
        val db = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            try {
                responses.forEach { response ->
                    db.delete(
                        "assessment_responses",
                        "age_group_id is null and staff_id=? and question_id=?",
                        arrayOf(response.staff_id.toString(), response.question_id.toString())
                    )
                    val values = ContentValues()
                    values.put("question_id", response.question_id)
                    values.put("staff_id", response.staff_id)
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    // The response is serialized as given, without the created_at fill-in that
                    // dated applies.
                    values.put("data_row", Gson().toJson(response))
                    db.insert("assessment_responses", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            db.close()
        }
    }

    override fun prepareLearnersAssessment(
        schoolId: Int,
        assessmentTypeId: Int,
        callback: () -> Unit
    ) {

    }

    /**
     * Replaces every stored area of one assessment type: the delete clears all rows of that type
     * before the new list is inserted, so areas missing from data disappear, and an empty data
     * list leaves the type with none. Exceptions are not caught here and reach the caller. In that
     * case the transaction rolls back and use still closes the database.
     */
    internal fun getAssessmentAreasSet(
        data: List<AssessmentArea>,
        assessmentType: AssessmentType,
        callback: () -> Unit
    ) {

        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()
            try {
                db.delete(
                    "assessment_areas",
                    "assessment_type_id=?",
                    arrayOf(assessmentType.apply().toString())
                )
                data.forEach { area ->

                    val values = ContentValues()
                    values.put("development_area_id", area.development_area_id)
                    values.put("assessment_type_id", assessmentType.apply())
                    values.put("data_row", Gson().toJson(area))
                    db.insert("assessment_areas", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The callback runs inside use, before the database is closed.
            callback()
        }
    }

    /**
     * Upserts questions for one age group one at a time. Only rows with the same age group, area
     * and question id are removed, so questions absent from data stay stored. As with the area
     * set, exceptions reach the caller after the rollback.
     */
    internal fun getLearnerAssessmentQuestionsSet(
        data: List<AssessmentQuestion>,
        ageGroupId: Int,
        callback: () -> Unit
    ) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()
            try {
                // Each question's delete runs just before its own insert, so a repeated question
                // in data leaves only its last copy.
                data.forEach { question ->

                    db.delete(
                        "assessment_questions",
                        "age_group_id=? and development_area_id=? and question_id=?",
                        arrayOf(
                            ageGroupId.toString(),
                            question.development_area_id.toString(),
                            question.question_id.toString()
                        )
                    )

                    val values = ContentValues()
                    values.put("question_id", question.question_id)
                    values.put("development_area_id", question.development_area_id)
                    values.put("age_group_id", ageGroupId)
                    values.put("data_row", Gson().toJson(question))
                    db.insert("assessment_questions", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback()
        }
    }

    /**
     * Does the same per-question replace on the competencies table, keyed on age group and
     * question id only. The area is neither part of the key nor a written column. Unlike the other
     * question setters, this one catches exceptions and passes them to handleAPIError, so the
     * callback is skipped on failure.
     */
    internal fun getCompetenciesLearnerAssessmentQuestionsSet(
        data: List<AssessmentQuestion>,
        ageGroupId: Int,
        callback: () -> Unit
    ) {
        val dbHelper = LocalDB(context)
        val db = dbHelper.writableDatabase
        try {
            db.use { db ->
                db.beginTransaction()
                try {
                    data.forEach { question ->

                        db.delete(
                            "assessment_competencies_questions",
                            "age_group_id=?   and question_id=?",
                            arrayOf(
                                ageGroupId.toString(),
                                question.question_id.toString()
                            )
                        )

                        val values = ContentValues()
                        values.put("question_id", question.question_id)
                        values.put("age_group_id", ageGroupId)
                        values.put("data_row", Gson().toJson(question))
                        db.insert("assessment_competencies_questions", null, values)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                callback()
            }
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            db.close()
        }
    }

    /**
     * Upserts staff questions keyed by area and question id. The delete matches only rows with a
     * NULL age_group_id, and age_group_id is not put into the values.
     */
    internal fun getStaffAssessmentQuestionsSet(
        data: List<AssessmentQuestion>,
        callback: () -> Unit
    ) {
        LocalDB(context).writableDatabase.use { db ->
            db.beginTransaction()
            try {
                data.forEach { question ->

                    db.delete(
                        "assessment_questions",
                        "age_group_id is null and development_area_id=? and question_id=?",
                        arrayOf(
                            question.development_area_id.toString(),
                            question.question_id.toString()
                        )
                    )

                    val values = ContentValues()
                    values.put("question_id", question.question_id)
                    values.put("development_area_id", question.development_area_id)
                    values.put("data_row", Gson().toJson(question))
                    db.insert("assessment_questions", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback()
        }
    }


    /**
     * Reads the rows stored for one teacher id in the shared table and parses each data_row as an
     * AssessmentResponse.
     */
    override fun getSharedStaffAssessmentResponse(
        staffId: String,
        callback: (List<AssessmentResponse>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_responses_shared WHERE teacher_id=?"

        try {


            val cursor = db.rawQuery(
                query,
                arrayOf(staffId)
            )
            val list: ArrayList<AssessmentResponse> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentResponse::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            callback(list)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Keeps one shared row per teacher: every existing row for teacher_id is deleted, then the
     * whole SharedAssessmentResponse is stored as a single JSON row.
     */
    override fun saveSharedStaffAssessment(
        responses: SharedAssessmentResponse,
        callback: () -> Unit
    ) {

        val  dbHelper = LocalDB(context)
        val db = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            try {
                db.delete(
                    "assessment_responses_shared",
                    "teacher_id=?",
                    arrayOf(responses.teacher_id.toString())
                )
                val values = ContentValues()
                values.put("teacher_id", responses.teacher_id)
                values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                values.put("data_row", Gson().toJson(responses))
                db.insert("assessment_responses_shared", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            db.close()
        }

    }

    /**
     * Looks up one comment by whichever owner id is given, together with assessmentId.
     */
    override fun getAssessmentComment(
        learner_id: String,
        staff_id: String,
        franchisee_id: String,
        assessmentId: Int,
        callback: (AssessmentComments) -> Unit
    ) {
        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        // A later non-empty id takes precedence over the earlier ones
        var query = ""
        var args: Array<String>? = null
        if (learner_id.isNotEmpty()) {
            query = "SELECT * FROM comments WHERE learner_id=? AND assessment_id=?"
            args = arrayOf(learner_id, assessmentId.toString())
        }
        // For learner_id "L1", staff_id "S1" and franchisee_id "", the staff query is the one that
        // runs.
        if (staff_id.isNotEmpty()) {
            query = "SELECT * FROM comments WHERE staff_id=? AND assessment_id=?"
            args = arrayOf(staff_id, assessmentId.toString())
        }
        if (franchisee_id.isNotEmpty()) {
            query = "SELECT * FROM comments WHERE franchisee_id=? AND assessment_id=?"
            args = arrayOf(franchisee_id, assessmentId.toString())
        }

        try {
            val cursor = db.rawQuery(
                query,
                args
            )
            // Starts from an empty AssessmentComments, which is what the callback receives when no
            // row matches.
            var comment: AssessmentComments = AssessmentComments()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val comment_data =
                        Gson().fromJson(
                            data_row,
                            AssessmentComments::class.java
                        )
                   // Each row overwrites the previous one, so with several matches the callback
                   // receives the last row the cursor yields.
                   comment = comment_data
                } while (cursor.moveToNext())
            } }
            callback(comment)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Appends a comment row without deleting earlier ones, so getAssessmentComment keeps the last
     * matching row it reads. learner_id and staff_id are stored through toString(), while
     * franchisee_id is put as it is.
     */
    override fun saveAssessmentComment(
        responses: AssessmentComments,
        assessmentId: Int,
        callback: () -> Unit
    ) {
        val  dbHelper = LocalDB(context)
        val db = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            try {
                val values = ContentValues()
                values.put("learner_id", responses.learner_id.toString())
                values.put("staff_id", responses.staff_id.toString())
                values.put("franchisee_id", responses.franchisee_id)
                values.put("assessment_id", assessmentId)
                values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                values.put("data_row", Gson().toJson(responses))
                db.insert("comments", null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            db.close()
        }

    }

    /**
     * Reads the competency questions for one age group from their own table, with no area
     * filtering.
     */
    override fun getCompetenciesLearnerAssessmentQuestions(
        ageGroupId: Int,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {
        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_competencies_questions WHERE age_group_id=?"

        try {


            val cursor = db.rawQuery(
                query,
                arrayOf(
                    ageGroupId.toString()
                )
            )
            val list: ArrayList<AssessmentQuestion> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentQuestion::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            callback(list)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Reads every competency response stored for one age group from its own table and returns them
     * unfiltered.
     */
    override fun getCompetenciesLearnerAssessmentResponses(
        ageGroupId: Int,
        learnerIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_competencies_responses WHERE age_group_id=?"


        try {


            val cursor = db.rawQuery(
                query,
                arrayOf(
                    ageGroupId.toString()
                )
            )
            val list: ArrayList<AssessmentResponse> = ArrayList()
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    val committee =
                        Gson().fromJson(
                            data_row,
                            AssessmentResponse::class.java
                        )
                    list.add(committee)
                } while (cursor.moveToNext())
            } }
            callback(list)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Mirrors saveLearnerAssessmentResponse for the competencies table. For each response, the row
     * with the same age group, learner and question is replaced, and dated fills created_at. The
     * whole batch commits or rolls back together.
     */
    override fun saveCompetenciesLearnerAssessmentResponse(
        ageGroupId: Int,
        responses: List<AssessmentResponse>,
        callback: () -> Unit
    ) {
        val  dbHelper = LocalDB(context)
        val db = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            try {
                responses.forEach { response ->
                    db.delete(
                        "assessment_competencies_responses",
                        "age_group_id=? and learner_id=? and question_id=?",
                        arrayOf(ageGroupId.toString(), response.learner_id.toString(), response.question_id .toString())
                    )
                    val values = ContentValues()
                    values.put("question_id", response.question_id)
                    values.put("age_group_id", ageGroupId)
                    values.put("learner_id", response.learner_id)
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(dated(response)))
                    db.insert("assessment_competencies_responses", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            db.close()
        }
    }

    /**
     * Reads the basket for one age group. Each data_row holds a whole JSON array, so it is parsed
     * as List<BasketItem> and appended with addAll. storeBasketAssessmentItems leaves one row per
     * age group, so the result is the list that was last stored.
     */
    override fun getBasketAssessmentItems(
        schoolId: Int,
        ageGroupId: Int,
        callback: (List<BasketItem>) -> Unit
    ) {

        val dbHelper  = LocalDB(context)
        val db = dbHelper.readableDatabase
        val query =
            "SELECT * FROM assessment_basket WHERE age_group_id=?"

        try {


            val cursor = db.rawQuery(
                query,
                arrayOf(
                    ageGroupId.toString()
                )
            )
            val list = ArrayList<BasketItem>()
            // The anonymous TypeToken subclass keeps the generic element type at runtime. Gson
            // needs it to build BasketItem objects instead of plain maps.
            val listType = object : TypeToken<List<BasketItem>>() {}.type
            cursor.use { if (cursor.moveToFirst()) {
                do {
                    val data_row = cursor.getString(cursor.getColumnIndex("data_row"))
                    var committee: List<BasketItem> =
                        Gson().fromJson(
                            data_row,
                            listType
                        )
                    list.addAll(committee)
                } while (cursor.moveToNext())
            } }

            callback(list)
        } catch (ex: java.lang.Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Replaces the basket for one age group with data, serialized as a single JSON array in one
     * row. An empty list still stores a row holding [].
     */
    internal fun storeBasketAssessmentItems(
        data: List<BasketItem>,
        ageGroupId: Int,
        callback: () -> Unit
    ) {

        val  dbHelper = LocalDB(context)
        val db = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            try {

                    db.delete(
                        "assessment_basket",
                        "age_group_id=?",
                        arrayOf(ageGroupId.toString())
                    )
                    val values = ContentValues()
                    values.put("age_group_id", ageGroupId.toString())
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(data))
                    db.insert("assessment_basket", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback()
        } catch (e: Exception) {
            handleAPIError(e)
        } finally {
            db.close()
        }
    }

    /**
     * Prints the exception, turns its message into a list of messages through
     * Utils.handleAPIError, and shows each one as a long toast. runOnUiThread posts the toasts to
     * the UI thread, which Toast needs when this is reached from another thread.
     */
    private fun handleAPIError(ex: java.lang.Exception) {
        println(ex)

        val result = Utils.handleAPIError(ex.message.toSafeString())
        (context as Activity).runOnUiThread {
            result.forEach {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
        }
    }
}
