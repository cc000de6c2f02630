/*
 * Runs a query the caller supplies and appends each row to the caller's list as a VENDOR-type
 * PhotoSendQueue.ErrorData. The query's columns must be, in order, an id blob, a time as a long,
 * an error code and a changes text. The list is filled in place, and nothing is returned.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal class PutAllErrorsUseList(private val sql: String, private val selectionArgs: Array<String>?, private val list: MutableList<PhotoSendQueue.ErrorData>): Function1<SQLiteDatabase,Unit> {
    override fun invoke(db: SQLiteDatabase) {
        val cursor = db.rawQuery(sql, selectionArgs)
        while (cursor.moveToNext()) {
            val v0 = cursor.getBlob(0)
            val id = if(v0 != null && v0.size == 16) UUIDx.fromBytes(v0) else UUID(0,0)
            // The raw column value is converted through TimeX before it is stored.
            val time = TimeX.getAsTimeX(cursor.getLong(1))
            val errorCode = cursor.getInt(2)
            val changes = cursor.getString(3)
            list.add(PhotoSendQueue.ErrorData(id, PhotoSendQueue.PhotoTypes.VENDOR, time, errorCode, changes))
        }
        cursor.close()
    }
}
