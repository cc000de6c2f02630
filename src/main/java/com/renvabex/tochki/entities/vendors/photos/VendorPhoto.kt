/*
 * Keeps a vendor's photos as rows of the VendorsPhotos table, whose fileName names a file in
 * FileUtils storage, and carries their changes to the server. Saving and deleting only write the
 * row and stamp changed with RTime.exact, with deletion setting archive rather than removing the
 * row, then put the photo id on PhotoSendQueue. A row with nonzero changed is pending:
 * netSendOrDeletePhoto handles one given id, while netSendOrDeletePhotosOld polls for the oldest
 * pending row and chains itself through tryDoNext. The companion's errorsCount,
 * delayOnErrorBeforeTime and waitResponseSince hold the backoff and in-flight state, and
 * waitResponseSince is set by both paths. Failed uploads leave syncError set, which the error
 * helpers at the end re-flag or hand to the queue.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.getUUIDNullable
import com.renvabex.tochki.util.getUUIDSafe
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.toBase64
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.log.Logs
import java.io.File
import java.util.UUID

/**
 * One photo of a vendor as read from VendorsPhotos; id is the row's photoId, which a successful
 * upload in the old path overwrites with the id Net returns, and isMain is true only for the
 * vendor's imageDefault. sortIndex is seconds past a fixed millisecond offset, so a time of
 * 946684860000 gives 60.
 */
data class VendorPhoto(
    val id: UUID,
    val localId: UUID,  // Локальный идентификатор
    var fileName: String, // Имя файла может быть пустым
    val time: Long,
    var isMain: Boolean
) {
    /** Для сортировки. */
    val sortIndex: Int get() = ((time - 946684800000L) / 1000L).toInt()


    fun file() = getFile(fileName)

    /**
     * A photo is usable only with a non-blank name whose file is present; the blank check runs
     * first, so rows with an empty fileName never reach a file lookup.
     */
    val isReady get() = fileName.isNotBlank() && file().exists()

    val isNotReady get() = !isReady

    companion object {

        const val LOG_TAG = "Photo"
        const val MAX_NUMBER = 6

        /**
         * fileCreate calls the same FileUtils.getFile with the same first argument, passing true
         * instead of false as the last one.
         */
        fun getFile(fileName: String): File =
            FileUtils.getFile(6, fileName, false)

        /** Список фото организации. */
        fun dbGetList(vendorId: UUID, distributorCode: Long = 0): List<VendorPhoto> {
            // The vendor's imageDefault is read first so that each row can be marked main by
            // comparing ids; when it is null, no photo gets isMain.
            val imageDefaultId = RDatabase.getInstance(MainApplication.context).useSelect<UUID?>(
                "SELECT imageDefault FROM Vendors WHERE id = ${vendorId.toSQLiteString()}"
            ) { c -> c.getUUIDNullable(0) }
            // Archived rows are left out, so a photo deleted through dbDelete drops from the list
            // at once, before the server has been told.
            val photos = RDatabase.getInstance(MainApplication.context).useList(
                "SELECT photoId, localId, fileName, time FROM VendorsPhotos WHERE vendorId = ${vendorId.toSQLiteString()} AND archive = 0"
            ) { c ->
                val photoId = c.getUUIDSafe(0)
                VendorPhoto(
                    photoId,
                    c.getUUIDSafe(1),
                    c.getString(2) ?: "",
                    c.getLong(3),
                    photoId == imageDefaultId
                )
            }.toMutableList()
            // Sorted by time ascending, so getDefault falls back to the oldest photo when none is
            // main.
            photos.sortWith(kotlin.Comparator { a, b ->
                a.time.compareTo(b.time)
            })
            return photos
        }

        /** Все фото организации с проверкой на наличие платной подписки. */
        fun dbGetListOnTariff(vendorId: UUID, distributorCode: Long = 0): List<VendorPhoto> =
            if (Tariff.current.useVendorsPhoto) dbGetList(vendorId, distributorCode) else arrayListOf()

        /** Фото организации по умолчанию. */
        fun getDefault(list: List<VendorPhoto>): VendorPhoto? {
            // Returns the first photo with isMain, otherwise the first in list order, and null
            // only for an empty list; for example, [A, B(main)] gives B and [A, B] gives A.
            if (list.isEmpty()) return null
            list.forEach {
                if (it.isMain) return it
            }
            return list.first()
        }

        /** Удаляет фото организации. */
        fun dbDelete(vendorId: UUID, distributorCode: Long = 0, photoId: UUID) {
            // A soft delete: the row stays with archive = 1 and a fresh changed stamp, so a sender
            // later reads archive as its delete flag and asks the server to delete rather than
            // upload. All three keys must match; if distributorCode differs, nothing is updated,
            // yet the id is still queued.
            RDatabase.getInstance(MainApplication.context).transaction {
                exec(
                    """
                    UPDATE VendorsPhotos
                    SET archive = 1,
                        changed = ${RTime.exact}
                    WHERE vendorId = ${vendorId.toSQLiteString()}
                      AND distributorCode = $distributorCode
                      AND photoId = ${photoId.toSQLiteString()}
                """.trimIndent()
                )
            }
            PhotoSendQueue.put(photoId, PhotoSendQueue.PhotoTypes.VENDOR)
        }

        internal fun fileCreate(photoId: UUID): File {
            val fileName = photoId.toBase64() + ".jpg"
            return FileUtils.getFile(6, fileName, true)
        }

        /** Сохраняет фото организации. */
        fun dbSave(vendorId: UUID, distributorCode: Long = 0, photoId: UUID, fileFullName: String) {
            // An empty vendorId is only logged, and the save still goes ahead with it.
            if (vendorId.isEmpty())
                Logs.e(LOG_TAG, "dbSave(): empty vendorId!!! photoId = $photoId")
            else
                Logs.i(LOG_TAG, "dbSave(): saving photo, photoId = $photoId, vendorId = $vendorId")

            val sourceFile = File(fileFullName)

            // A missing source file ends the call silently, with no row written and nothing
            // queued.
            if (!sourceFile.exists()) {
                return
            }

            // The stored file is named from a fresh random UUID, so its name does not follow
            // photoId.
            val fileId = UUID.randomUUID()
            val outputFile = fileCreate(fileId)

            // The copy must succeed before any row is written, so a failed copy leaves no row
            // behind; on failure the source file is deleted too, while on success it is left in
            // place.
            if (!FileUtils.copyFile(sourceFile, outputFile)) { // Сначала создаем файл фото
                sourceFile.delete()
                return
            }

            val exact = RTime.exact // время берется до начала транзакции

            // Записываем в фото новый файл: the row is new, so it is inserted, marked changed for
            // upload. Which photo is the vendor's default is left to the callers.
            RDatabase.getInstance(MainApplication.context).transaction(
                DbSaveTransaction(vendorId, distributorCode, photoId, exact, outputFile)
            )

            PhotoSendQueue.put(photoId, PhotoSendQueue.PhotoTypes.VENDOR)
        }

        /**
         * Holds the last old-to-new id swap made by an upload; changedPhotoId is delegated to it,
         * so assigning the property sets this Visor's value and code holding the old photoId can
         * find the new one here.
         */
        val visorOnNetChangedPhotoId = Visor<ChangedPhotoId?>(null)
        data class ChangedPhotoId(val oldId: UUID, val newId: UUID)

        internal var changedPhotoId: ChangedPhotoId? by visorOnNetChangedPhotoId

        // Параметры связи
        private var errorsCount: Int = 0
        /**
         * elapsedRealtime deadline before which the old sender does nothing; setDelayOnError sets
         * it.
         */
        private var delayOnErrorBeforeTime: Long = 0
        /**
         * elapsedRealtime when a request went out, 0 when none is awaited; the old sender treats a
         * nonzero value younger than 15 s as a request still in flight.
         */
        internal var waitResponseSince: Long = 0

        /** Используй [netSendOrDeletePhoto]. */
        @Deprecated("Now used netSendOrDeletePhoto.")
        fun netSendOrDeletePhotosOld() {
            // Sends at most one pending change per call: each success schedules the next call
            // through tryDoNext, and each error sets a backoff, so the chain stops until something
            // calls it again.
            val funName = "netSendOrDeletePhotos"

            data class PhotoData(
                val vendorId: UUID,
                val distributorCode: Long,
                val photoId: UUID,
                val fileName: String,
                val delete: Boolean
            )

            if (SystemClock.elapsedRealtime() < delayOnErrorBeforeTime) return
            if (waitResponseSince != 0L) {
                if (SystemClock.elapsedRealtime() - waitResponseSince < 15000L) return
            }

            // Ids locked by PhotosSendingStatusOld are excluded in SQL, and with none locked the
            // clause is empty; two locked ids give "AND photoId NOT IN (a,b)" in toSQLiteString
            // form, and mapNotNull drops any id that converts to null.
            val ignoreIds = PhotosSendingStatusOld.getLockedIds()
            val ignoreIdsString =
                if (ignoreIds.isEmpty()) ""
                else ignoreIds
                    .mapNotNull { it.toSQLiteString() }
                    .joinToString(",")
                    .let { s -> "AND photoId NOT IN ($s)" }

            // The LEFT JOIN still filters on t2.archive = 0, and a photo whose vendor row is
            // missing has NULL there, so it is skipped just like one of an archived vendor;
            // ordering by time sends the oldest change first.
            val photo =
                RDatabase.getInstance(MainApplication.context).useSelect<PhotoData?>(
                    "SELECT t1.vendorId, t1.distributorCode, t1.photoId, t1.fileName, t1.archive FROM VendorsPhotos AS t1 LEFT JOIN Vendors AS t2 on t1.vendorId = t2.id WHERE t1.changed <> 0 AND t2.archive = 0 $ignoreIdsString ORDER by t1.time"
                ) { c ->
                    PhotoData(
                        c.getUUIDSafe(0),
                        c.getLong(1),
                        c.getUUIDSafe(2),
                        c.getString(3) ?: "",
                        c.getInt(4) != 0
                    )
                }

            if (photo == null) {
                return
            }

            Logs.i(LOG_TAG, "netSendOrDeletePhotos: $photo")

            // The id is locked and the in-flight time set before the request, so a call made
            // meanwhile neither picks the same photo nor starts another request within 15 s.
            if (photo.delete) { // Удаление фото организации
                PhotosSendingStatusOld.lock(photo.photoId)
                waitResponseSince = SystemClock.elapsedRealtime()
                Net.deleteVendorPhoto(photo.vendorId, photo.photoId) { error ->
                    waitResponseSince = 0
                    // Only a success clears changed, taking the row out of the pending set; on
                    // error it stays pending and setDelayOnError pauses the chain.
                    if (error == null) {
                        RDatabase.getInstance(MainApplication.context).transaction {
                            exec("UPDATE VendorsPhotos SET changed = 0 WHERE photoId = ${photo.photoId.toSQLiteString()}")
                        }
                        tryDoNext()
                    } else {
                        Logs.w(LOG_TAG, "$funName: ${photo.photoId}: $error")
                        setDelayOnError(funName)
                    }
                }
            } else { // Отсылка нового фото организации
                val file = getFile(photo.fileName)
                // A missing file marks the row with syncError and returns without a request or
                // backoff, leaving changed as it was.
                if (!file.exists()) {
                    val vendor = Vendor.dbGet(photo.vendorId)
                    Logs.w(LOG_TAG, "No file for photo id = ${photo.photoId}, vendorId = ${photo.vendorId}, vendorName = ${vendor?.name}")
                    RDatabase.getInstance(MainApplication.context).transaction {
                        exec("UPDATE VendorsPhotos SET syncError = 1 WHERE photoId = ${photo.photoId.toSQLiteString()}")
                    }
                    return
                }
                PhotosSendingStatusOld.lock(photo.photoId)
                waitResponseSince = SystemClock.elapsedRealtime()
                Net.sendVendorsPhoto(photo.vendorId, file) { newId, error ->
                    waitResponseSince = 0
                    // The server answers with a new id, so the row's photoId is rewritten to it
                    // while changed and syncError are cleared, and the pair is published through
                    // changedPhotoId before moving on.
                    if (newId != null) {
                        RDatabase.getInstance(MainApplication.context).transaction {
                            exec("UPDATE VendorsPhotos SET photoId = ${newId.toSQLiteString()}, changed = 0, syncError = 0 WHERE photoId = ${photo.photoId.toSQLiteString()}")
                        }
                        changedPhotoId = ChangedPhotoId(photo.photoId, newId)
                        tryDoNext()
                    } else {
                        Logs.w(LOG_TAG, "$funName: ${photo.photoId}: $error")
                        setDelayOnError(funName)
                    }
                }
            }
        }

        internal fun setDelayOnError(logTag: String) {

            // Doubles the wait for each failure in a row, giving 1, 2, 4 and 8 minutes; for
            // example, the third error gives errorsCount 4 and a deadline 240000 ms ahead.
            if (errorsCount == 0) errorsCount = 1 else errorsCount *= 2

            delayOnErrorBeforeTime = SystemClock.elapsedRealtime() + (errorsCount * 60000L)

            Logs.i(LOG_TAG, "$logTag: set delay = $errorsCount minutes")
        }

        internal fun tryDoNext() {
            // Any success clears the backoff; the next run is scheduled 5 s later only while some
            // row still has changed set, and otherwise the chain ends here.
            errorsCount = 0

            val isPhotoChangedExists = RDatabase.getInstance(MainApplication.context).useIsExists(
                "SELECT rowid FROM VendorsPhotos WHERE changed <> 0"
            )

            if (isPhotoChangedExists) {
                runDelayedInBackground(5000L) { netSendOrDeletePhotosOld() }
            }
        }

        /** Новый вариант с колбэками. */
        fun netSendOrDeletePhoto(photoId: UUID):Boolean {
            // Returns true only when a request was started, and false when the row is not pending,
            // its vendor is archived or missing, or its file is absent. Unlike the old path, it
            // checks neither delayOnErrorBeforeTime nor the locks.
            val funName = "netSendOrDeletePhoto"

            // Same selection as the old sender, narrowed to the given photoId, with the row read
            // through NetSendPhotoReader.
            val photo =
                RDatabase.getInstance(MainApplication.context).useSelect(
                    "SELECT t1.vendorId, t1.distributorCode, t1.photoId, t1.fileName, t1.archive FROM VendorsPhotos AS t1 LEFT JOIN Vendors AS t2 on t1.vendorId = t2.id WHERE t1.photoId = ${photoId.toSQLiteString()} AND t1.changed <> 0 AND t2.archive = 0",
                    null, NetSendPhotoReader
                )

            if (photo == null) {
                return false
            }

            Logs.i(LOG_TAG, "netSendOrDeletePhoto: $photo")

            // The results go through the queue handlers: a success clears the row's flags and moves
            // PhotoSendQueue on, an error is stored in the row and in the queue.
            if (photo.delete) { // Удаление фото организации
                waitResponseSince = SystemClock.elapsedRealtime()
                Net.deleteVendorPhoto(photo.vendorId, photo.photoId, NetSendFinishHandler(photoId, photo))
            } else { // Отсылка нового фото организации
                val file = getFile(photo.fileName)
                if (!file.exists()) {
                    val vendor = Vendor.dbGet(photo.vendorId)
                    Logs.w(LOG_TAG, "No file for photo id = ${photo.photoId}, vendorId = ${photo.vendorId}, vendorName = ${vendor?.name}")
                    // NetSendUpdateTransaction records the missing-file case, and false tells the
                    // caller that no request is pending.
                    RDatabase.getInstance(MainApplication.context).transaction(NetSendUpdateTransaction(photo))
                    return false
                }
                waitResponseSince = SystemClock.elapsedRealtime()
                Net.sendVendorsPhoto(photo.vendorId, file, NetSendResultHandler(funName, photo, photoId))
            }
            return true
        }

        /**
         * Asks Net for one photo of the vendor; NetGetPhotoHandler delivers the result, which is
         * logged and then passed to handler as a file name and an error string.
         */
        fun netGetPhoto(vendorId: UUID, photoId: UUID, handler:(String?, String?)->Unit) {
            Logs.i(LOG_TAG, "netGetPhoto: vendorId = $vendorId, photoId = $photoId")

            Net.getVendorPhoto(vendorId, photoId, NetGetPhotoHandler({ fileName, error ->
                Logs.i(LOG_TAG, "netGetPhoto: vendorId = $vendorId, photoId = $photoId, fileName = $fileName")
                handler(fileName, error)
            }, photoId, vendorId))
        }

        /**
         * Counts non-archived rows with syncError set, passing 0 to useSelectDef as the default.
         */
        fun numberWithErrorsOfSend(): Int =
            RDatabase.getInstance(MainApplication.context).useSelectDef(0,
                "SELECT count(*) FROM VendorsPhotos WHERE syncError <> 0 AND archive = 0"
            ) { c -> c.getInt(0) }

        /**
         * Re-flags failed uploads: rows that are not pending or archived but have syncError are
         * sorted by their vendor and file. Photos of a missing or archived vendor are archived,
         * those whose file exists get a fresh changed stamp with errors cleared so a sender picks
         * them up again, and those without a file are only logged and keep their error.
         */
        fun setChangedFlagForPhotosWithErrorsDebug() {

            data class PhotoData(val vendorId: UUID, val photoId: UUID, val fileName: String)

            val ds = RDatabase.getInstance(MainApplication.context).useList(
                "SELECT vendorId, photoId, fileName FROM VendorsPhotos WHERE changed = 0 AND archive = 0 AND syncError <> 0"
            ) { c ->
                PhotoData(
                    c.getUUIDSafe(0),
                    c.getUUIDSafe(1),
                    c.getString(2) ?: ""
                )
            }

            var idsWithErrors = ""

            val idsForArchive = mutableListOf<UUID>()

            for (d in ds) {
                val vendor = Vendor.dbGet(d.vendorId)
                if (vendor == null) {
                    idsForArchive.add(d.photoId)
                    Logs.w(LOG_TAG, "Photo: ${d.photoId} - Not exists vendor id: ${d.vendorId}")
                    continue
                }

                if (vendor.archive) {
                    idsForArchive.add(d.photoId)
                    Logs.w(LOG_TAG, "Photo: ${d.photoId} - Vendor is deleted id: ${d.vendorId} name: ${vendor.name} }")
                    continue
                }

                if (getFile(d.fileName).exists()) {
                    // Builds a comma-separated SQL list, so ids A then B give "A,B" in
                    // toSQLiteString form.
                    idsWithErrors = if (idsWithErrors.isEmpty()) d.photoId.toSQLiteString()
                    else "$idsWithErrors,${d.photoId.toSQLiteString()}"
                } else {
                    Logs.w(LOG_TAG, "setChangedFlagForPhotosWithErrors: Not exists file photo for vendor id: ${d.vendorId}, name: ${vendor.name}")
                }
            }

            if (idsWithErrors.isEmpty()) {
                Logs.i(LOG_TAG, "setChangedFlagForPhotosWithErrors: no photo with errors")
            } else {
                RDatabase.getInstance(MainApplication.context).transaction {
                    exec("UPDATE VendorsPhotos SET changed = ${RTime.exact}, syncError = 0, msgError = '' WHERE photoId IN ($idsWithErrors)")
                }
                Logs.i(LOG_TAG, "setChangedFlagForPhotosWithErrors: Ok")
            }

            if (idsForArchive.isNotEmpty()) {
                Logs.i(LOG_TAG, "setChangedFlagForPhotosWithErrors: need to archive photos: ${idsForArchive.size}")
                val arrStr = idsForArchive.mapNotNull { it.toSQLiteString() }.joinToString(",")
                RDatabase.getInstance(MainApplication.context).transaction {
                    var sql = ""
                    // The fresh changed stamp makes these archived rows pending deletions, but
                    // both senders require a non-archived vendor, so rows of a missing or archived
                    // vendor are still not sent.
                    sql += "UPDATE VendorsPhotos SET archive = 1, changed = ${RTime.exact} WHERE photoId IN ($arrStr);"
                    exec(sql)
                }
            }

        }

        /** Добавляет все старые ошибки в очередь загрузки и их сброс. */
        fun putAllErrorsToPhotoSendQueue(since: TimeX? = null, till: TimeX? = null) {

            // The period clause is built only when since is given, so till alone adds no filter;
            // the same clause is reused in the clearing update so that only the rows handed over
            // are reset.
            val period = if (since == null) null else TimeX.periodToSql(since, till)
            val sqlAdditional = if (period == null) "" else "AND " + period

            val photos =
                RDatabase.getInstance(MainApplication.context).useList(
                    "SELECT photoId, time, syncError, msgError FROM VendorsPhotos WHERE syncError <> 0 $sqlAdditional"
                ) { c ->
                    PhotoSendQueue.PhotoError(
                        c.getUUIDSafe(0),
                        c.getLong(1),
                        c.getInt(2),
                        c.getString(3) ?: ""
                    )
                }

            // Errors go to the queue before they are cleared in the table; in the reverse order
            // their messages would be lost.
            PhotoSendQueue.setErrors(photos)

            RDatabase.getInstance(MainApplication.context).transaction {
                exec("UPDATE VendorsPhotos SET syncError = 0, msgError = '' WHERE syncError <> 0 $sqlAdditional")
            }
        }
    }
}

/** Runs one SQL statement inside [RDatabase.transaction]. */
private fun SQLiteDatabase.exec(sql: String) = execSQL(sql)
