/*
 * Writes one vendor photo row, inserting it or overwriting an existing one, flagged changed and
 * not archived so it is queued for sending, and returns the inserted row id.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.bindUUID
import java.io.File
import java.util.UUID

internal class DbSaveTransaction(
    private val vendorId: UUID,
    private val distributorCode: Long,
    private val photoId: UUID,
    private val time: Long,
    private val fileDst: File
) : (SQLiteDatabase) -> Long {
    override fun invoke (tr: SQLiteDatabase) : Long {
        val stm = tr.compileStatement("" +
                "INSERT OR REPLACE INTO VendorsPhotos " +
                "(vendorId, distributorCode, photoId, localId, time, timeStr, fileName, changed, archive) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")
        // The finally block closes the compiled statement even when a bind or the insert throws.
        try {
        stm.bindUUID(1, vendorId)           // vendorId
        stm.bindLong(2, distributorCode)    // distributorCode
        stm.bindUUID(3, photoId)  // photoId
        // localId starts equal to photoId; NetSendOkNewIdTransaction later rewrites only photoId,
        // so localId keeps the id the photo was created with.
        stm.bindUUID(4, photoId)  // localId
        stm.bindLong(5, time) // time
        stm.bindString(6, time.dtz)   // timeStr
        stm.bindString(7, fileDst.name)               // fileName
        stm.bindLong(8, 1)                            // changed
        stm.bindLong(9, 0)                            // archive
        // executeInsert gives -1 if no row was inserted.
        return stm.executeInsert()
        } finally {
            stm.close()
        }
    }
}
