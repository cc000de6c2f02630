/*
 * Keeps a persistent queue of vendor and event photo ids waiting to be uploaded, in the
 * PhotosSendingQueue table, and sends them one at a time, newest first. put adds rows and
 * runSending picks the newest row whose syncError is 0, marks it in flight and hands it to the
 * matching photo type's netSendOrDeletePhoto. finishAndDoNext removes the sent row and continues,
 * while setError records a failure and delays the next attempt. The in-memory fields
 * photoIdNowSending and timeOfStartSending prevent double sends and throttle runSending.
 * lastCallOfClearErrors limits non-forced error resets to once per two minutes, and rows with
 * limitedTries above 5 are never reset by clearErrors.
 */
package com.renvabex.tochki.entities.zCommon

import android.os.SystemClock
import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.RTime.flexDtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.bindTimeX
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

object PhotoSendQueue {

    /**
     * The code is what is stored in the type column. fromCode returns null for any other stored
     * value, and runSending handles that in its else branch.
     */
    enum class PhotoTypes(val code: Int) {
        VENDOR(1),
        EVENT(2);

        companion object {
            fun fromCode(code: Int): PhotoTypes? {
                for (type in values()) {
                    if (type.code == code) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * One row for setErrors: time fills both the numeric time column and the timeStr column.
     */
    data class ErrorData(
        val photoId: UUID,
        val type: PhotoTypes,
        val time: TimeX,
        val syncError: Int,
        val msgError: String
    )

    /**
     * Error of a vendor photo as read from VendorsPhotos: time is in ms.
     */
    fun PhotoError(photoId: UUID, time: Long, syncError: Int, msgError: String) =
        ErrorData(photoId, PhotoTypes.VENDOR, TimeX.getAsTimeX(time), syncError, msgError)

    private const val LOG_TAG = "PhotoSendQueue"
    
    /**
     * [put] Добавить новое фото в очередь отправки на сервер
     */
    fun put(id: UUID, type : PhotoTypes) {
        // The same instant is stored as a number and as its dtz text. Because runSending orders by
        // time DESC, the most recently put photo is sent first.
        val time = RTime.exact
        val context = MainApplication.context

        // INSERT OR REPLACE means putting an id that is already queued resets its error, message
        // and try count to 0 and refreshes its time.
        RDatabase.getInstance(context).transaction {
            this.execSQL(
                "INSERT OR REPLACE INTO PhotosSendingQueue " +
                        "(id, type, time, timeStr, syncError, msgError, limitedTries) VALUES (" +
                        "${id.toSQLiteString()}, "  +
                        "${type.code}, " +
                        "${time}, "  +
                        "'${time.dtz}', 0, '', 0)"
            )
        }

        Logs.i(LOG_TAG, "Put photo id = $id, type = $type")
    }

    /**
     * [remove] Удаляет фото из очереди отправки на сервер
     */
    fun remove(id: UUID) : Unit {
        val context = MainApplication.context

        RDatabase
            .getInstance(context)
            .transaction {
                this.execSQL("DELETE FROM PhotosSendingQueue WHERE id = ${id.toSQLiteString()}")
            }

        // The in-flight marker is cleared whichever id was removed, so the next runSending does
        // not skip a row as already sending.
        photoIdNowSending = UUID(0, 0)
        Logs.i(LOG_TAG, "Removed photo id = $id")
    }

    /**
     * [getErrorsForReport] Получение ошибок для отчета
     */
    fun getErrorsForReport() : String {
        val context = MainApplication.context

        // An empty queue yields an empty report string.
        val size =
            RDatabase
                .getInstance(context)
                .useSelect("SELECT count(*) FROM PhotosSendingQueue") { it.getInt(0) }
                ?: 0

        val result =
            if (size == 0) ""
            else "size=${size}, errors=${getNumberOfErrors()}, uncorrectable=${getNumberOfUncorrectableErrors()}, oldest=${RDatabase
                .getInstance(context)
                .useSelect("SELECT time FROM PhotosSendingQueue ORDER BY time limit 1") { TimeX.getAsTimeX(it.getLong(0)) }
                ?.flexDtz
                ?: TimeX.empty.flexDtz
            }"
        return result
    }



    fun getNumberOfUncorrectableErrors(since: TimeX? = null, till: TimeX? = null) : Int {
        val context = MainApplication.context

        // With no since there is no period filter; till is used only together with since.
        val andPeriod = since?.let { TimeX.periodToSql(it, till) }?.let { "AND $it" } ?: ""

        val result = RDatabase
            .getInstance(context)
            .useSelect("SELECT count(*) FROM PhotosSendingQueue WHERE syncError <> 0 AND limitedTries > 5 $andPeriod") { cursor ->
                cursor.getInt(0)
            }
            ?: 0

        return result
    }

    fun getNumberOfErrors(since: TimeX? = null, till: TimeX? = null) : Int {
        val context = MainApplication.context

        val andPeriod = since?.let { TimeX.periodToSql(it, till) }?.let { "AND $it" } ?: ""

        val result = RDatabase
            .getInstance(context)
            .useSelect("SELECT count(*) FROM PhotosSendingQueue WHERE syncError <> 0 AND limitedTries <= 5 $andPeriod") { cursor ->
                cursor.getInt(0)
            }
            ?: 0

        return result
    }

    /**
     * [isNeedLimitOfTriesForError] Проверяет - нужен ли лимит в попытках при ошибке
     */
    private fun isNeedLimitOfTriesForError(syncError: Int, msgError: String) : Boolean {
        // For -1, a message containing "timed" (any case) is excluded, so those failures do not
        // use up tries.
        return syncError == 404 || syncError == 500 || (syncError == -1 && !msgError.contains("timed", true))
    }

    /**
     * [setError] записать текущее состояние фото в очередь
     *
     * Для ошибок 404, 500 и -1 (кроме таймаута) ведется счет попыток. Записи, у которых попыток
     * больше 5, считаются неисправимыми ошибками.
     *
     * Для остальных ошибок счет попыток не ведется.
     */
    fun setError(id: UUID, syncError : Int, msgError: String) {
        val context = MainApplication.context

        // Example: a row at limitedTries 5 failing with 500 becomes 6, which exceeds 5 and becomes
        // uncorrectable. Any error outside the limited set resets the counter to 0.
        val newLimitedTries =
            if (isNeedLimitOfTriesForError(syncError, msgError)) {
                (RDatabase
                    .getInstance(context)
                    .useSelect(
                        "SELECT limitedTries FROM PhotosSendingQueue WHERE id = ${id.toSQLiteString()}"
                    ) { cursor ->
                        cursor.getInt(0) + 1
                    }
                    ?: 1)    // если запись не нашли в базе, то это первый раз и, соответственно, начинаем счет с 1
            } else {
                0
            }

        RDatabase
            .getInstance(context)
            .transaction {

            // This is an UPDATE only. If the row is already gone, nothing is written, including
            // the fallback count of 1.
            this.execSQL(
                "UPDATE PhotosSendingQueue SET syncError = ?, msgError = ?, limitedTries = ? WHERE id = ?",
                arrayOf(
                    syncError,
                    msgError,
                    newLimitedTries,
                    id.toByteArray()
                )
            )

        }

        // This pushes timeOfStartSending one minute into the future. Non-forced runSending calls
        // then return early until about 75 s have passed (60 s plus the 15 s guard).
        setDelayOnError()
    }

    /**
     * [setErrors] Установка массива ошибок
     */
    fun setErrors(list: List<ErrorData>) {
        if (list.isEmpty()) return

        val context = MainApplication.context

        RDatabase
            .getInstance(context)
            .transaction {
                // The statement is compiled once and rebound for every entry, all inside a single
                // transaction.
                val stmtSetServerErrors = this.compileStatement(
                    "INSERT OR REPLACE INTO PhotosSendingQueue " +
                            "(id, type, time, timeStr, syncError, msgError, limitedTries) VALUES (?, ?, ?, ?, ?, ?, ?)"
                )

                for (error in list) {
                    stmtSetServerErrors.bindUUID(1, error.photoId)
                    stmtSetServerErrors.bindLong(2, error.type.code.toLong())
                    stmtSetServerErrors.bindTimeX(3, error.time)
                    stmtSetServerErrors.bindString(4, error.time.dtz)
                    stmtSetServerErrors.bindLong(5, error.syncError.toLong())
                    stmtSetServerErrors.bindString(6, error.msgError)
                    // Server-reported errors start at 0 tries, so they count as correctable and
                    // clearErrors can reset them.
                    stmtSetServerErrors.bindLong(7, 0)
                    stmtSetServerErrors.executeInsert()
                }
            }

        Logs.i(LOG_TAG, "setErrors: size = ${list.size}")
    }

    /**
     * This is an elapsedRealtime value in ms and starts at 0.
     */
    private var lastCallOfClearErrors = 0L

    /**
     * [clearErrors] Снять ошибку - выставление syncError в 0 для всех записей, кроме превысивших лимит попыток
     *
     * @param forced - сбросить ошибки, даже если был недавно
     */
    fun clearErrors(forced: Boolean) {
        val numErrors = getNumberOfErrors()

        if (numErrors == 0) {
            Log.i(LOG_TAG, "clearErrors: nothing")
            return
        }

        // 2 * 60 * 1000 = 120000 ms, so a non-forced call within two minutes of the last clear
        // does nothing.
        if (!forced && SystemClock.elapsedRealtime() - lastCallOfClearErrors < 2 * 60 * 1000) {
            // Subtracting the elapsed time since the last clear from the current time gives that
            // clear's wall-clock time for the log.
            Log.i(LOG_TAG, "clearErrors: skip - not now (last clear: ${(RTime.exact - (SystemClock.elapsedRealtime() - lastCallOfClearErrors)).flexDtz})")
            return
        }

        lastCallOfClearErrors = SystemClock.elapsedRealtime()

        val context = MainApplication.context

        RDatabase
            .getInstance(context)
            .transaction {
                // Only rows within the try limit are reset, which makes them eligible for
                // runSending again.
                this.execSQL("UPDATE PhotosSendingQueue SET syncError = 0, msgError = '', limitedTries = 0 WHERE syncError <> 0 AND limitedTries <= 5")
            }

        Logs.i(LOG_TAG, "clearErrors: $numErrors")
    }

    /**
     * UUID(0, 0) means no photo is in flight.
     */
    private var photoIdNowSending: UUID = UUID(0, 0)
    /**
     * This is in elapsedRealtime ms. setDelayOnError may set it to a time in the future.
     */
    private var timeOfStartSending: Long = 0

    /**
     * Called once a photo has been handled, so the row is removed before the next one is picked.
     */
    fun finishAndDoNext(id: UUID) {
        remove(id)
        runSending()
    }

    fun setDelayOnError() {
        timeOfStartSending = SystemClock.elapsedRealtime() + (1 * 60 * 1000L)
    }

    /**
     * [runSending] Отправить следующую в очереди фотографию
     */
    fun runSending(clearSendingState: Boolean = false) {
        // Example: if the last start was 10 s ago, 10000 < 15000 and the call is ignored unless
        // clearSendingState is true.
        if (!clearSendingState && SystemClock.elapsedRealtime() - timeOfStartSending < 15 * 1000) {
            return
        }

        // A forced call drops the in-flight markers so the next row is taken at once.
        if (clearSendingState) {
            timeOfStartSending = 0
            photoIdNowSending = UUID(0, 0)
        }

        // A non-forced call, still subject to its two-minute throttle, may put errored rows back
        // into the queue before the next row is chosen.
        clearErrors(forced = false)

        val context = MainApplication.context

        // Picks the newest row without an error. A blob that is not 16 bytes becomes UUID(0, 0),
        // and an empty result ends the call.
        val dataPair =
            RDatabase
                .getInstance(context)
                .useSelect("SELECT id, type, time FROM PhotosSendingQueue WHERE syncError = 0 ORDER BY time DESC LIMIT 1") { cursor ->
                    Triple(
                        cursor.getBlob(0)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0) }
                            ?: UUID(0, 0),
                        cursor.getInt(1),
                        TimeX.getAsTimeX(cursor.getLong(2))
                    )
                }
                ?: return

        val (photoId, pType, time) = dataPair

        // Выходим, если это фото уже отправляется
        if (photoIdNowSending == photoId) {
            val timeMsStart = SystemClock.elapsedRealtime() - timeOfStartSending
            val timeXStart = RTime.exact - timeMsStart

            Logs.i(LOG_TAG, "runSending: already sending photo $photoId since ${timeXStart.flexDtz}")
            return
        }

        // The marker is set before calling the sender, so a runSending reached meanwhile sees the
        // photo as in flight.
        photoIdNowSending = photoId
        timeOfStartSending = SystemClock.elapsedRealtime()

        val type = PhotoTypes.fromCode(pType)

        when (type) {
            PhotoTypes.VENDOR -> {
                // A false result drops the row and recurses with clearSendingState. Consecutive
                // false results therefore recurse once per row.
                if (!VendorPhoto.netSendOrDeletePhoto(photoId)) {
                    remove(photoId)
                    runSending(true)
                }
            }
            PhotoTypes.EVENT -> {
                if (!EventPhoto.netSendOrDeletePhoto(photoId)) {
                    remove(photoId)
                    runSending(true)
                }
            }
            else -> {
                Logs.e(LOG_TAG, "runSending(): unknown type = $pType, photoId = $photoId, time = $time")

                // Deletes every row with this unknown type code, not just this one, so the
                // recursive call cannot pick them again.
                RDatabase.getInstance(context).transaction {
                    this.execSQL("DELETE FROM PhotosSendingQueue WHERE type = $pType")
                }

                runSending(true)
            }
        }
    }

    /**
     * [resetFromErrors] Возвращает в очередь все фото точек и событий с ошибками
     */
    fun resetFromErrors() {
        // Re-queuing errored photos is left to each photo type.
        VendorPhoto.putAllErrorsToPhotoSendQueue()
        EventPhoto.putAllErrorsToPhotoSendQueue()
    }
}
