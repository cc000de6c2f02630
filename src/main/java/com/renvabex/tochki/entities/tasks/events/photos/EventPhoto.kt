/*
 * Stores task event photos as rows in the EventsPhotos table plus image files, and keeps them in
 * step with the server. dbSave and dbDelete write a row with changed = 1 and put the photo id into
 * PhotoSendQueue. The queue later calls netSendOrDeletePhoto, which uploads the file or sends a
 * delete, then reports back through PhotoSendQueue.finishAndDoNext or setError. A successful
 * upload swaps the local photoId for the server's id and publishes the pair through
 * visorOnNetChangedPhotoId. The companion's waitResponseSince, errorsCount and
 * delayOnErrorBeforeTime are state shared by the whole process, and the deprecated polling loop is
 * paced by them.
 */
package com.renvabex.tochki.entities.tasks.events.photos

import android.database.Cursor
import android.os.SystemClock
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.asString
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.toBase64
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.log.Logs
import java.io.File
import java.util.UUID

/**
 * One row of EventsPhotos. delete is filled only by dbGetOne, from the archive column, and stays
 * null in rows built by dbGetList.
 */
data class EventPhoto(
    val id: UUID,
    val taskId: UUID,
    var fileName: String,
    val time: Long,
    var comments: String,
    val delete: Boolean? = null
) {
    /**
     * Resolves the current fileName every time, so a rename through the var fileName is picked up.
     */
    fun file(): File = getFile(fileName)

    /**
     * time is left out, and delete and comments appear only when set, so the output stays short in
     * logs.
     */
    override fun toString(): String {
        val delText = if (delete == true) ", delete=true" else ""
        val commentsText = if (comments.isNotEmpty()) ", comments='$comments'" else ""
        return "<id=${id.asString}, taskId=${taskId.asString}, fileName='$fileName'" +
                "$delText$commentsText>"
    }

    companion object {
        data class ChangedPhotoId(val oldId: UUID, val newId: UUID)

        const val MAX_NUMBER = 10

        private const val LOG_TAG = "EventPhoto"
        /**
         * Observers see the last old-to-new id pair produced by an upload; null until the first
         * upload succeeds.
         */
        val visorOnNetChangedPhotoId = Visor<ChangedPhotoId?>(null)
        /**
         * Assigning this delegated property writes through the Visor, so each successful upload
         * updates visorOnNetChangedPhotoId.
         */
        private var changedPhotoId by visorOnNetChangedPhotoId
        /**
         * Holds the elapsedRealtime value when a network request went out, and 0 when no request
         * is waiting. Both send paths set it before calling Net and reset it in the callback.
         */
        private var waitResponseSince = 0L

        fun getFile(fileName: String): File = FileUtils.getFile(7, fileName, false)

        /**
         * Returns the task's photos that are not archived, newest first. Rows deleted with
         * dbDelete are hidden at once, even before the server confirms.
         */
        fun dbGetList(taskId: UUID): List<EventPhoto> {
            @Suppress("SqlResolve")
            val sql = "SELECT photoId, taskId, fileName, time, comments FROM EventsPhotos " +
                    "WHERE taskId = ${taskId.toSQLiteString()} AND archive = 0"
            val arrayList = ArrayList<EventPhoto>()
            RDatabase.getInstance(MainApplication.context).use {
                val cursor = rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    arrayList.add(
                        EventPhoto(
                            cursor.getUUID(0),
                            cursor.getUUID(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getString(4)
                        )
                    )
                }
                cursor.close()
            }
            // Sorting happens in memory, after the cursor is closed, so the SQL needs no ORDER BY.
            arrayList.sortByDescending { it.time }
            return arrayList
        }

        /**
         * Reads a row whether or not it is archived, because netSendOrDeletePhoto needs archived
         * rows to send deletes. Returns null when no row matches.
         */
        private fun dbGetOne(photoId: UUID): EventPhoto? {
            @Suppress("SqlResolve")
            val sql = "SELECT photoId, taskId, fileName, time, comments, archive " +
                    "FROM EventsPhotos " +
                    "WHERE photoId = ${photoId.toSQLiteString()}"
            return RDatabase.getInstance(MainApplication.context).useSelect(sql) {
                EventPhoto(
                    it.getUUID(0), it.getUUID(1), it.getString(2),
                    it.getLong(3), it.getString(4), it.getLong(5) != 0L
                )
            }
        }

        /**
         * Names the file from photoId alone, so a second call for the same id points to the same
         * file.
         */
        internal fun fileCreate(photoId: UUID): File =
            FileUtils.getFile(7, fileName(photoId), true)

        /**
         * With isNew, the temporary file is copied into photo storage under a name built from
         * photoId. Otherwise fileFullName is expected to be in storage already, and only its name
         * is kept.
         */
        fun dbSave(taskId: UUID, photoId: UUID, fileFullName: String, comments: String, isNew: Boolean) {
            val temporaryFile = File(fileFullName)
            // A missing source file ends the call with no row and no queue entry.
            if (!temporaryFile.exists()) return
            val fileName = if (isNew)
                fileCreate(photoId).also {
                    // On a failed copy, the temporary file is removed and nothing is written to
                    // the database.
                    if (FileUtils.copyFile(temporaryFile, it).not()) {
                        temporaryFile.delete()
                        return
                    }
                }.name
            else File(fileFullName).name

            val now = RTime.exact
            // Empty ids are only logged. The row is still saved and queued.
            if (taskId.isEmpty() || photoId.isEmpty()) {
                Logs.ne(LOG_TAG, "Saving photo with empty UUID! ${
                    EventPhoto(photoId, taskId, fileName, now, comments)
                }, isNew=$isNew")
            }
            // INSERT OR REPLACE overwrites an existing row with the same key. changed = 1 marks it
            // for sync, and archive = 0 brings back a photo that was deleted before.
            RDatabase.getInstance(MainApplication.context).transaction {
                compileStatement(
                    "INSERT OR REPLACE INTO EventsPhotos (" +
                            "taskId, photoId, time, timeStr, fileName, comments, changed, archive) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
                ).run {
                    bindUUID(1, taskId)
                    bindUUID(2, photoId)
                    bindLong(3, now)
                    bindString(4, now.dtz)
                    bindString(5, fileName)
                    bindString(6, comments)
                    bindLong(7, 1)
                    bindLong(8, 0)
                    executeInsert()
                }
            }
            // Queued only after the transaction, so the sender always finds the row.
            PhotoSendQueue.put(photoId, PhotoSendQueue.PhotoTypes.EVENT)
        }

        /**
         * A soft delete: the row stays, with archive = 1 to hide it from dbGetList and changed = 1
         * so the sender sends a server delete for it.
         */
        fun dbDelete(taskId: UUID, photoId: UUID) {
            val sql = "UPDATE EventsPhotos " +
                    "SET changed = 1, archive = 1 " +
                    "WHERE taskId = ${taskId.toSQLiteString()} AND photoId = ${photoId.toSQLiteString()}"
            RDatabase.getInstance(MainApplication.context).transaction { execSQL(sql) }
            PhotoSendQueue.put(photoId, PhotoSendQueue.PhotoTypes.EVENT)
        }

        @Deprecated("Now used netSendOrDeletePhoto.")
        fun netSendOrDeletePhotosOld() {
            data class PhotoData(
                val taskId: UUID,
                val photoId: UUID,
                val fileName: String,
                val delete: Boolean
            )

            // Two guards: the back-off time set by setDelayOnError, and a request started less
            // than 15 seconds ago that has not answered yet.
            if (SystemClock.elapsedRealtime() < delayOnErrorBeforeTime)
                return
            if (waitResponseSince != 0L && SystemClock.elapsedRealtime() - waitResponseSince < 15_000)
                return
            // Takes only the oldest row with changed set. tryDoNext then schedules the next pass
            // while more rows remain.
            val data = RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT taskId, photoId, fileName, archive " +
                        "FROM EventsPhotos " +
                        "WHERE changed <> 0 " +
                        "ORDER by time"
            ) {
                PhotoData(
                    it.getUUID(0), it.getUUID(1), it.getString(2) ?: "", it.getLong(3) != 0L
                )
            } ?: return

            // archive = 1 in the row means a server delete is due, not an upload.
            if (data.delete) {
                waitResponseSince = SystemClock.elapsedRealtime()
                Net.deleteEventPhoto(data.taskId, data.photoId) { errorStr ->
                    waitResponseSince = 0L
                    if (errorStr == null) {
                        RDatabase.getInstance(MainApplication.context).transaction {
                            execSQL(
                                "UPDATE OR IGNORE EventsPhotos " +
                                        "SET changed = 0 " +
                                        "WHERE taskId = ? AND photoId = ?",
                                arrayOf(data.taskId.toByteArray(), data.photoId.toByteArray())
                            )
                        }
                        // changed is cleared before tryDoNext, so the same row is not picked
                        // again.
                        tryDoNext()
                    } else {
                        setDelayOnError()
                    }
                }
            } else {
                val file = getFile(data.fileName)
                // With no file left to upload, the row is marked as in sync and unarchived, so
                // this loop does not try it again.
                if (!file.exists()) {
                    RDatabase.getInstance(MainApplication.context).transaction {
                        execSQL(
                            "UPDATE EventsPhotos " +
                                    "SET changed = 0, archive = 0 " +
                                    "WHERE taskId = ${data.taskId.toSQLiteString()} " +
                                    "AND photoId = ${data.photoId.toSQLiteString()}"
                        )
                    }
                    return
                }
                waitResponseSince = SystemClock.elapsedRealtime()
                Net.sendEventPhoto(data.taskId, file) { newPhotoId, errorStr ->
                    waitResponseSince = 0L
                    Logs.i(
                        LOG_TAG, "netSendOrDeletePhotos result: oldPhotoId = ${data.photoId} newPhotoId = $newPhotoId" +
                                ", errorStr = $errorStr"
                    )
                    // The server assigns its own id, so the row's photoId is rewritten. The WHERE
                    // clause uses the old id read before the request.
                    if (errorStr == null && newPhotoId != null) {
                        RDatabase.getInstance(MainApplication.context).transaction {
                            execSQL(
                                "UPDATE OR IGNORE EventsPhotos " +
                                        "SET photoId = ?, changed = 0, syncError = 0 " +
                                        "WHERE taskId = ? AND photoId = ?",
                                arrayOf(
                                    newPhotoId.toByteArray(), data.taskId.toByteArray(), data.photoId.toByteArray()
                                )
                            )
                        }
                        changedPhotoId = ChangedPhotoId(data.photoId, newPhotoId)
                    }
                    if (errorStr == null)
                        tryDoNext()
                    else {
                        // changed is set to 0 on error as well, so a failing photo does not block
                        // the others. putAllErrorsToPhotoSendQueue is what sets it to 1 again.
                        val errorCode = Net.getErrorCode(errorStr, -1)
                        RDatabase.getInstance(MainApplication.context).transaction {
                            execSQL(
                                "UPDATE OR IGNORE EventsPhotos " +
                                        "SET syncError = $errorCode, msgError = ?, changed = 0 " +
                                        "WHERE taskId = ? AND photoId = ?",
                                arrayOf(errorStr, data.taskId.toByteArray(), data.photoId.toByteArray())
                            )
                        }
                        setDelayOnError()
                    }
                }
            }
        }

        private var delayOnErrorBeforeTime = 0L
        private var errorsCount = 0
        /**
         * Each failure doubles the pause, after a first pause of 1 minute. Three failures in a row
         * give errorsCount 1, 2, then 4, so the loop waits 240,000 ms.
         */
        private fun setDelayOnError() {
            errorsCount =
                if (errorsCount == 0) errorsCount + 1
                else errorsCount * 2
            delayOnErrorBeforeTime = SystemClock.elapsedRealtime() + errorsCount * 60_000L
            Logs.i(LOG_TAG, "netSendOrDeletePhotos(): set delay = $errorsCount minutes")
        }

        /**
         * Any success resets the back-off, and the loop then runs again after 5 seconds while
         * changed rows remain.
         */
        private fun tryDoNext() {
            errorsCount = 0
            if (RDatabase.getInstance(MainApplication.context).useIsExists("SELECT rowid FROM EventsPhotos WHERE changed <> 0"))
                runDelayedInBackground(5000L) { netSendOrDeletePhotosOld() }
        }

        /**
         * Returns false when nothing was sent: no row, an empty taskId, or a missing file. Returns
         * true once a request is out. Its result reaches PhotoSendQueue later, from the callback.
         */
        fun netSendOrDeletePhoto(photoId: UUID): Boolean {
            val ePhoto = dbGetOne(photoId) ?: return false
            if (ePhoto.taskId.isEmpty()) {
                Logs.ne(LOG_TAG, "Photo with empty taskId!!! $ePhoto")
                return false
            }
            if (ePhoto.delete == true) {
                waitResponseSince = SystemClock.elapsedRealtime()
                // Uses the id stored in the row, which is the server's id if an upload already
                // replaced it.
                Net.deleteEventPhoto(ePhoto.taskId, ePhoto.id) { errorStr ->
                    waitResponseSince = 0L
                    val errorCode = errorStr?.let { Net.getErrorCode(it, -1) }
                    // 404: the server hasn't got the photo (it was never sent), so it is gone already
                    if (errorStr == null || errorCode == 404) {
                        RDatabase.getInstance(MainApplication.context).transaction {
                            execSQL(
                                "UPDATE OR IGNORE EventsPhotos " +
                                        "SET changed = 0, syncError = 0 " +
                                        "WHERE taskId = ? AND photoId = ?",
                                arrayOf(ePhoto.taskId.toByteArray(), ePhoto.id.toByteArray())
                            )
                        }
                        // The queue entry is finished under the photoId that was passed in, which
                        // can differ from ePhoto.id.
                        PhotoSendQueue.finishAndDoNext(photoId)
                    } else {
                        // The error ends this attempt as a failed upload does: in the row and in the queue
                        RDatabase.getInstance(MainApplication.context).transaction {
                            execSQL(
                                "UPDATE OR IGNORE EventsPhotos " +
                                        "SET syncError = ?, msgError = ? " +
                                        "WHERE taskId = ? AND photoId = ?",
                                arrayOf(errorCode, errorStr, ePhoto.taskId.toByteArray(), ePhoto.id.toByteArray())
                            )
                        }
                        // getErrorCode gets a non-null errorStr here, so errorCode was computed
                        // and the !! holds. Unlike the success branch, changed stays set.
                        PhotoSendQueue.setError(photoId, errorCode!!, errorStr)
                    }
                }
            } else {
                val file = getFile(ePhoto.fileName)
                // Returns false without queue calls, and the row is reset to changed = 0 and
                // archive = 0.
                if (!file.exists()) {
                    RDatabase.getInstance(MainApplication.context).transaction {
                        execSQL(
                            "UPDATE EventsPhotos " +
                                    "SET changed = 0, archive = 0 " +
                                    "WHERE taskId = ${ePhoto.taskId.toSQLiteString()} " +
                                    "AND photoId = ${ePhoto.id.toSQLiteString()}"
                        )
                    }
                    return false
                }
                waitResponseSince = SystemClock.elapsedRealtime()
                Net.sendEventPhoto(ePhoto.taskId, file) { newId: UUID?, errorStr: String? ->
                    waitResponseSince = 0L
                    if (errorStr == null)
                        Logs.i(LOG_TAG, "netSendOrDeletePhoto result: oldPhotoId = ${ePhoto.id} newPhotoId = $newId")
                    else
                        Logs.e(LOG_TAG, "netSendOrDeletePhoto error: errorStr = $errorStr")
                    // If the server returns neither an error nor an id, the row keeps its id and
                    // changed flag, but the queue still moves to the next photo.
                    if (errorStr == null && newId != null) {
                        RDatabase.getInstance(MainApplication.context).transaction {
                            execSQL(
                                "UPDATE OR IGNORE EventsPhotos " +
                                        "SET photoId = ?, changed = 0, syncError = 0 " +
                                        "WHERE taskId = ? AND photoId = ?",
                                arrayOf(
                                    newId.toByteArray(), ePhoto.taskId.toByteArray(), ePhoto.id.toByteArray()
                                )
                            )
                        }
                        changedPhotoId = ChangedPhotoId(ePhoto.id, newId)
                    }
                    if (errorStr == null)
                        PhotoSendQueue.finishAndDoNext(photoId)
                    else {
                        // The row keeps changed = 1 here. The error is recorded in syncError and
                        // msgError, and the queue is told through setError.
                        val errorCode = Net.getErrorCode(errorStr, -1)
                        RDatabase.getInstance(MainApplication.context).transaction {
                            execSQL(
                                "UPDATE OR IGNORE EventsPhotos " +
                                        "SET syncError = $errorCode, msgError = ? " +
                                        "WHERE taskId = ? AND photoId = ?",
                                arrayOf(errorStr, ePhoto.taskId.toByteArray(), ePhoto.id.toByteArray())
                            )
                        }
                        PhotoSendQueue.setError(photoId, errorCode, errorStr)
                    }
                }
            }
            return true
        }

        /**
         * Downloads a photo and stores it under the same name that fileCreate gives to photoId.
         * The handler gets that file name, or the error string with a null name.
         */
        fun netGetPhoto(taskId: UUID, photoId: UUID, handler: (photoFileName: String?, errorStr: String?) -> Unit) {
            Net.getEventPhoto(taskId, photoId) { bfs, errorCode ->
                if (errorCode != null)
                    handler(null, errorCode)
                else if (bfs != null) {
                    val file = fileCreate(photoId)
                    // An existing file with that name is overwritten.
                    file.writeBytes(bfs)
                    // A downloaded copy counts as in sync and not archived.
                    RDatabase.getInstance(MainApplication.context).transaction {
                        execSQL(
                            "UPDATE OR IGNORE EventsPhotos " +
                                    "SET fileName = ?, changed = 0, archive = 0 " +
                                    "WHERE taskId = ? AND photoId = ?",
                            arrayOf(file.name, taskId.toByteArray(), photoId.toByteArray())
                        )
                    }
                    handler(file.name, null)
                }
            }
        }

        /**
         * Hands every row with a sync error to PhotoSendQueue, then sets changed to 1 on those
         * rows so they are sent again. Without since, or when periodToSql gives null, there is no
         * time filter.
         */
        fun putAllErrorsToPhotoSendQueue(since: TimeX? = null, till: TimeX? = null) {
            val periodSQL =
                if (since == null) ""
                else TimeX.periodToSql(since, till)?.let { "AND $it" } ?: ""

            @Suppress("SqlResolve")
            val sql = "SELECT photoId, time, syncError, msgError FROM EventsPhotos " +
                    "WHERE syncError <> 0 " +
                    periodSQL
            val arrayList = ArrayList<PhotoSendQueue.ErrorData>()
            RDatabase.getInstance(MainApplication.context).use {
                val cursor = rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    arrayList.add(
                        PhotoSendQueue.ErrorData(
                            cursor.getUUID(0),
                            PhotoSendQueue.PhotoTypes.EVENT,
                            cursor.getLong(1).asTimeX,
                            cursor.getInt(2),
                            cursor.getString(3)
                        )
                    )
                }
                cursor.close()
            }
            PhotoSendQueue.setErrors(arrayList)
            // syncError is not cleared here. A later successful upload or delete resets it to 0.
            val sql2 = "UPDATE EventsPhotos SET changed = 1 " +
                    "WHERE syncError <> 0 " + periodSQL
            RDatabase.getInstance(MainApplication.context).transaction { execSQL(sql2) }

        }

        /**
         * Uses the same period filter as putAllErrorsToPhotoSendQueue, so both see the same rows.
         * Returns 0 when the query yields no row.
         */
        fun getErrSyncNumber(since: TimeX? = null, till: TimeX? = null): Int {
            val periodSQL = if (since == null) ""
            else TimeX.periodToSql(since, till)?.let { "AND $it" } ?: ""
            return RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT count(*) FROM EventsPhotos " +
                        "WHERE syncError <> 0 " + periodSQL
            ) {
                it.getInt(0)
            } ?: 0
        }

        /**
         * Counts rows whose taskId is NULL or the UUID(0, 0) value that getUUID returns for a blob
         * that is not 16 bytes long.
         */
        fun getNumberWithEmptyTaskId(): Int =
            RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT count(*) FROM EventsPhotos WHERE taskId == ${UUID(0L, 0L).toSQLiteString()} " +
                        "OR taskId is NULL"
            ) {
                it.getInt(0)
            } ?: 0

        /**
         * Base64 of the id plus .jpg. The name depends only on photoId, so dbSave and netGetPhoto
         * write the same file for the same photo.
         */
        private fun fileName(photoId: UUID) = "${photoId.toBase64()}.jpg"
    }
}

// Reads a 16-byte blob column as UUID; any other value gives the empty UUID.
private fun Cursor.getUUID(index: Int): UUID {
    val blob = getBlob(index)
    // A NULL column also ends up as UUID(0, 0), so callers never get a null id from this.
    return if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else UUID(0L, 0L)
}
