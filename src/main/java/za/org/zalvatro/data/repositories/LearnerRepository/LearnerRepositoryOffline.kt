/*
 * Keeps a local SQLite copy of learners, attendance, payments and fee history for use without a
 * connection. Each entity is stored as a Gson JSON string in a data_row column, beside the key
 * columns used for lookup. Read methods query a fresh LocalDB handle, decode every matching
 * data_row and pass the objects to the callback. Write methods turn a learner's nested objects
 * into ids, normalise dates with formatSysDate and flag rows written while disconnected. The
 * internal Set methods refill each table from server lists inside a transaction, deleting the old
 * slice first. Public methods route exceptions to handleAPIError, while the Set methods let them
 * propagate.
 */
package za.org.zalvatro.data.repositories.LearnerRepository

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import java.util.UUID
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.Utils.formatSysDate
import za.org.zalvatro.common.Utils.today
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerAttendance
import za.org.zalvatro.data.models.LearnerFeeHistoryRecord
import za.org.zalvatro.data.models.LearnerPaymentRecord
import za.org.zalvatro.data.repositories.SchoolRepository.SchoolRepositoryOffline
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * Context may be null; then no connectivity check runs, nothing is flagged new_id and the offline
 * column falls back to 0.
 */
class LearnerRepositoryOffline(private val context: Context?) : ILearnerRepository {
  override fun enrolLearner(learner: Learner, schoolId: Int, callback: (Learner) -> Unit) {
    val database = LocalDB(context).writableDatabase

    try {
      val cv = ContentValues()

      // Only a disconnected device flattens the learner and creates an id here; online, learner.id
      // and the nested fields are stored as given and neither offline nor new_id is put.
      if (context != null && context.isNotConnected()) {
        learner.caregivers.forEach { p ->
          p.status_type_text = p.status_type.apply()
          p.relationship_type_id = p.relationship_type?.id
          p.city_id = p.city?.id
          p.province_id = p.province?.id
        }
        learner.school_id = learner.school?.id
        learner.age_group_id = learner.age_group_info?.id
        learner.class_id = learner.class_info?.id
        learner.country_of_birth_id = learner.country_of_birth?.id
        learner.city_id = learner.city?.id
        learner.province_id = learner.province?.id
        learner.birth_race_id = learner.birth_race?.id
        // Dates are rewritten through formatSysDate so stored values share one format with the
        // dates used in queries.
        learner.date_of_birth = formatSysDate(learner.date_of_birth)
        learner.started_on = formatSysDate(learner.started_on)
        learner.enrolled_at = formatSysDate(learner.enrolled_at)
        // A fresh random UUID keys the row; the caller sees it because the learner object is
        // changed in place and then handed to the callback.
        learner.id = UUID.randomUUID().toString()
        cv.put("offline", true.toInt())
        cv.put("new_id", true.toInt())
      }

      cv.put("learner_id", learner.id)
      cv.put("school_id", schoolId)
      cv.put("data_row", Gson().toJson(learner))

      // When Sync sends an offline enrolment and the server keeps its id, the server's copy
      // replaces the flagged row.
      database.replace("learners", null, cv)

      // The callback receives the same mutated instance, and it runs inside the try, so an
      // exception it throws is reported by handleAPIError like a database error.
      callback(learner)
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun enrolLearnerTemp(learnerName: String, learnerId: String?, schoolId: Int, ageGroupId: Int, classId: String, callback: (Learner) -> Unit) {
    val database = LocalDB(context).writableDatabase

    try {
      val schoolRepository = SchoolRepositoryOffline(context)
      val cv = ContentValues()
      // Splitting on single spaces: "Ann Marie Smith" gives first Ann, middle Marie, last Smith;
      // "Ann Smith" gives an empty middle; "A B C D" keeps A, B and D and drops C.
      val learnerNames = learnerName.trim().split(' ')
      val learner = Learner()
      // The row is built and written only inside getDataLists' callback; when p or a list is null,
      // the info objects stay null while the ids are still set.
      schoolRepository.getDataLists(schoolId) { p ->
        learner.first_name = learnerNames.first()
        learner.middle_name = if (learnerNames.size > 2) learnerNames[1] else ""
        learner.last_name = if (learnerNames.size > 1) learnerNames.last() else ""
        learner.started_on = formatSysDate(today())
        learner.age_group_id = ageGroupId
        learner.age_group_info = p?.ageGroups?.firstOrNull { it.id == ageGroupId }
        learner.school_id = schoolId
        learner.class_id = classId
        learner.class_info = p?.classes?.firstOrNull { it.id == classId }
        learner.is_temporary = true.toInt()

        if (context != null && context.isNotConnected()) {
          learner.id = UUID.randomUUID().toString()
          cv.put("offline", true.toInt())
          cv.put("new_id", true.toInt())
        } else
          learner.id = learnerId

        cv.put("learner_id", learner.id)
        cv.put("school_id", schoolId)
        cv.put("data_row", Gson().toJson(learner))

        // This uses insert, unlike the replace in enrolLearner.
        database.insert("learners", null, cv)

        callback(learner)
      }
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun findLearners(schoolId: Int, callback: (List<Learner>) -> Unit) {
    val database = LocalDB(context).readableDatabase

    try {
      // The school_id column narrows the query, and every row for that school is decoded from its
      // data_row JSON.
      val cursor = database.rawQuery("SELECT * FROM learners WHERE school_id=?", arrayOf(schoolId.toString()))

      val result = mutableListOf<Learner>()

      // On an empty result moveToFirst is false, so the callback gets an empty list.
      if (cursor.moveToFirst()) {
        do {
          val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))

          result.add(Gson().fromJson(jsonData, Learner::class.java))
        } while (cursor.moveToNext())
      }
      cursor.close()

      callback(result)
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun findLearnersByParent(parentId: Int, callback: (List<Learner>) -> Unit) {
    val database = LocalDB(context).readableDatabase

    try {
      val cursor = database.rawQuery("SELECT * FROM learners", null)
      val result = mutableListOf<Learner>()

      if (cursor.moveToFirst()) {
        do {
          val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))

          result.add(Gson().fromJson(jsonData, Learner::class.java))
        } while (cursor.moveToNext())
      }
      cursor.close()

      callback(result)
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun getLearner(schoolId: Int, learnerId: String, callback: (Learner?) -> Unit) {
    val database = LocalDB(context).readableDatabase

    try {
      val cursor = database.rawQuery("SELECT * FROM learners WHERE learner_id=?", arrayOf(learnerId))

      val result = mutableListOf<Learner>()

      if (cursor.moveToFirst()) {
        do {
          val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))

          result.add(Gson().fromJson(jsonData, Learner::class.java))
        } while (cursor.moveToNext())
      }
      cursor.close()

      // Passes the first stored match, or null when no row has this learner_id.
      callback(result.firstOrNull())
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun activateLearner(schoolId: Int, learnerId: String, callback: () -> Unit) {
    // Reads the learner first, then writes inside getLearner's callback through a second, writable
    // database handle.
    this.getLearner(schoolId, learnerId) { learner ->
      val database = LocalDB(context).writableDatabase

      try {
        // The history delete and the learner update share one transaction; if the update throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the delete back.
        database.beginTransaction()

        try {
          val cv = ContentValues()
          // Delete previous leaving history lines...
          database.delete("learners_marked_left", "learner_id=?", arrayOf(learnerId))

          learner?.is_active = true.toInt()

          // The offline column records whether the change was made while disconnected, so a later
          // sync can tell local changes apart.
          cv.put("offline", if (context != null) context.isNotConnected().toInt() else 0)
          cv.put("data_row", Gson().toJson(learner))

          database.update("learners", cv, "learner_id=?", arrayOf(learnerId))

          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }

        // The callback runs only after the transaction has ended; when an exception is thrown it
        // is skipped and the error is toasted.
        callback()
      } catch (ex: Exception) {
        handleAPIError(ex)
      } finally {
        database.close()
      }
    }
  }

  override fun markLearnerLeft(schoolId: Int, learnerId: String, leavingReason: String, dateOfLeaving: String, callback: () -> Unit) {
    // Same read-then-write pattern as activateLearner, with the history insert and the learner
    // update committed together or not at all.
    this.getLearner(schoolId, learnerId) { learner ->
      val database = LocalDB(context).writableDatabase

      try {
        database.beginTransaction()

        try {
          val cv = ContentValues()

          // Insert into marked left history
          cv.put("school_id", schoolId)
          cv.put("learner_id", learnerId)
          cv.put("reason", leavingReason)
          cv.put("date_left", formatSysDate(dateOfLeaving))
          cv.put("offline", if (context != null) context.isNotConnected().toInt() else 0)

          // One row per learner: Sync's write-back replaces the row flagged offline.
          database.replace("learners_marked_left", null, cv)

          learner?.is_active = false.toInt()
          // The same ContentValues is reused, so clearing it keeps school_id, reason and date_left
          // out of the learners update.
          cv.clear()

          cv.put("offline", if (context != null) context.isNotConnected().toInt() else 0)
          cv.put("data_row", Gson().toJson(learner))

          database.update("learners", cv, "learner_id=?", arrayOf(learnerId))

          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }

        callback()
      } catch (ex: Exception) {
        handleAPIError(ex)
      } finally {
        database.close()
      }
    }
  }

  override fun editLearner(learner: Learner, schoolId: Int, callback: (Learner) -> Unit) {
    val database = LocalDB(context).writableDatabase

    try {
      // Same flattening and date formatting as enrolLearner, but done whatever the connectivity,
      // and the id and new_id flag are left unchanged.
      learner.caregivers.forEach { p ->
        p.status_type_text = p.status_type.apply()
        p.relationship_type_id = p.relationship_type?.id
        p.city_id = p.city?.id
        p.province_id = p.province?.id
      }
      learner.school_id = learner.school?.id
      learner.age_group_id = learner.age_group_info?.id
      learner.class_id = learner.class_info?.id
      learner.country_of_birth_id = learner.country_of_birth?.id
      learner.city_id = learner.city?.id
      learner.province_id = learner.province?.id
      learner.birth_race_id = learner.birth_race?.id
      learner.date_of_birth = formatSysDate(learner.date_of_birth)
      learner.started_on = formatSysDate(learner.started_on)
      learner.enrolled_at = formatSysDate(learner.enrolled_at)

      val cv = ContentValues()

      cv.put("offline", if (context != null) context.isNotConnected().toInt() else 0)
      cv.put("data_row", Gson().toJson(learner))

      // The row is matched on learner.id; if nothing matches, no row changes and the callback
      // still runs.
      database.update("learners", cv, "learner_id=?", arrayOf(learner.id))

      callback(learner)
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun getLearnerFeeHistory(learnerId: String, callback: (List<LearnerFeeHistoryRecord>) -> Unit) {
    val database = LocalDB(context).readableDatabase

    try {
      // Reads the rows that getLearnerFeeHistorySet stores, one per fee record, in the order stored.
      val cursor = database.rawQuery("SELECT * FROM learner_fee_history WHERE learner_id=?", arrayOf(learnerId))

      val result = mutableListOf<LearnerFeeHistoryRecord>()

      if (cursor.moveToFirst()) {
        do {
          val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))

          result.add(Gson().fromJson(jsonData, LearnerFeeHistoryRecord::class.java))
        } while (cursor.moveToNext())
      }
      cursor.close()

      callback(result)
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun getLearnerAttendance(schoolId: Int, classId: String, learnerId: String, fromDate: String, toDate: String, callback: (List<LearnerAttendance>) -> Unit) {
    val database = LocalDB(context).readableDatabase

    try {
      // BETWEEN includes both ends, and both bounds go through formatSysDate so the text
      // comparison uses the stored date format.
      val cursor = database.rawQuery("SELECT * FROM learners_attendance WHERE school_id=? and class_id=? and learner_id=? and attendance_date BETWEEN ? and ?",
        arrayOf(schoolId.toString(), classId, learnerId, formatSysDate(fromDate), formatSysDate(toDate)))

      val result = mutableListOf<LearnerAttendance>()

      if (cursor.moveToFirst()) {
        do {
          val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))

          result.add(Gson().fromJson(jsonData, LearnerAttendance::class.java))
        } while (cursor.moveToNext())
      }
      cursor.close()

      callback(result)
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  override fun getLearnerPaymentRecords(schoolId: Int, learnerId: String, callback: (LearnerPaymentRecord?) -> Unit) {
    val database = LocalDB(context).readableDatabase

    try {
      // Rows are matched on both school and learner.
      val cursor = database.rawQuery("SELECT * FROM learner_payments WHERE school_id=? and learner_id=?", arrayOf(schoolId.toString(), learnerId))

      val result = mutableListOf<LearnerPaymentRecord>()

      if (cursor.moveToFirst()) {
        do {
          val jsonData = cursor.getString(cursor.getColumnIndex("data_row"))

          result.add(Gson().fromJson(jsonData, LearnerPaymentRecord::class.java))
        } while (cursor.moveToNext())
      }
      cursor.close()

      // Only the first matching payment record object is passed on, or null when there is none.
      callback(result.firstOrNull())
    } catch (ex: Exception) {
      handleAPIError(ex)
    } finally {
      database.close()
    }
  }

  // SET METHODS
  internal fun findLearnersSet(data: List<Learner>, schoolId: Int?, callback: () -> Unit) {
    // use closes the database afterwards; with no catch, an exception ends the transaction
    // uncommitted, propagates to the caller and skips the callback.
    LocalDB(context).writableDatabase.use { database ->

      database.beginTransaction()
      try {
        // A null schoolId clears the learners of every school before the insert. Rows still
        // flagged offline are kept until Sync has sent them. Because this runs in a transaction,
        // a failure keeps the old rows.
        if (schoolId == null)
          database.delete("learners", "offline=0", null)
        else
          database.delete("learners", "school_id=? and offline=0", arrayOf(schoolId.toString()))

        data.forEach { learner ->
          val cv = ContentValues()

          cv.put("learner_id", learner.id)
          // school_id comes from each learner rather than the parameter, so a refill with a null
          // schoolId files each row under its own school.
          cv.put("school_id", learner.school_id)
          cv.put("offline", if (context != null) context.isNotConnected().toInt() else 0)
          cv.put("data_row", Gson().toJson(learner))

          // Online, the server's copy of a row still flagged offline does not replace it (the
          // insert fails on the key); offline, the list holds the device's own rows and replaces
          // them.
          if (context != null && context.isNotConnected())
            database.replace("learners", null, cv)
          else
            database.insert("learners", null, cv)
        }
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }

      callback()
    }
  }

  internal fun getLearnerAttendanceSet(data: List<LearnerAttendance>, schoolId: Int, classId: String, learnerId: String, fromDate: String, toDate: String, callback: () -> Unit) {
    LocalDB(context).writableDatabase.use { database ->

      database.beginTransaction()
      try {
        // Deletes exactly the window that getLearnerAttendance reads for these parameters, then
        // inserts the fresh list in its place.
        database.delete("learners_attendance",
          "school_id=? and class_id=? and learner_id=? and attendance_date BETWEEN ? and ?",
          arrayOf(schoolId.toString(), classId, learnerId, formatSysDate(fromDate), formatSysDate(toDate)))

        data.forEach { learnerAttendance ->
          val cv = ContentValues()

          // The key columns come from each record's own learnerId and class_id, not from the
          // method's parameters.
          cv.put("learner_id", learnerAttendance.learnerId)
          cv.put("school_id", schoolId)
          cv.put("attendance_date", learnerAttendance.day_of_attendance)
          cv.put("class_id", learnerAttendance.class_id)
          cv.put("data_row", Gson().toJson(learnerAttendance))

          database.insert("learners_attendance", null, cv)
        }

        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }

      callback()
    }
  }

  internal fun getLearnerPaymentRecordsSet(data: List<LearnerPaymentRecord>, schoolId: Int, callback: () -> Unit) {
    LocalDB(context).writableDatabase.use { database ->
      database.beginTransaction()
      try {
        // Records with no payment_records are skipped and leave their old rows. The learner id
        // comes from the first payment record, so when two records share it, the second delete
        // removes the first insert and only the later one is kept.
        data.filter { p -> p.payment_records.isNotEmpty() }.forEach { record: LearnerPaymentRecord ->
          database.delete("learner_payments", "learner_id=?", arrayOf(record.payment_records.first().learner_id))

          val cv = ContentValues()

          cv.put("learner_id", record.payment_records.first().learner_id)
          cv.put("school_id", schoolId)
          cv.put("data_row", Gson().toJson(record))

          database.insert("learner_payments", null, cv)
        }

        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }

      callback()
    }
  }

  internal fun getLearnerFeeHistorySet(data: List<LearnerFeeHistoryRecord>, callback: () -> Unit) {
    LocalDB(context).writableDatabase.use { database ->
      database.beginTransaction()
      try {
        // All deletes run before any insert, so three records for one learner give three rows;
        // deleting inside the insert loop would keep only the last.
        data.map { p -> p.learner_id }.distinct().forEach { id -> database.delete("learner_fee_history", "learner_id=?", arrayOf(id)) }
        data.filter { p -> data.isNotEmpty() }.forEach { record ->
          val cv = ContentValues()

          cv.put("learner_id", record.learner_id)
          cv.put("data_row", Gson().toJson(record))

          database.insert("learner_fee_history", null, cv)
        }

        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }

      callback()
    }
  }

  /**
   * Prints the exception, turns its message into user-facing strings through Utils.handleAPIError
   * and shows each as a long toast on the UI thread; the cast needs context to be an Activity.
   */
  private fun handleAPIError(ex: Exception) {
    println(ex)

    val result = Utils.handleAPIError(ex.message.toSafeString())

    (this.context as Activity).runOnUiThread {
      result.forEach { error ->
        Toast.makeText(this.context, error, Toast.LENGTH_LONG).show()
      }
    }
  }
}
