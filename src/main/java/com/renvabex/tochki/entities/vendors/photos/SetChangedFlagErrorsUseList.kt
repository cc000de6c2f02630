/*
 * Runs a query the caller supplies and appends the vendor id, photo id and file name from each row
 * to the caller's list as DebugPhotoData.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal class SetChangedFlagErrorsUseList(private val sql: String, private val selectionArgs: Array<String>?, private val list: MutableList<DebugPhotoData>): Function1<SQLiteDatabase,Unit> {
    override fun invoke(db: SQLiteDatabase) {
        val cursor = db.rawQuery(sql, selectionArgs)
        while (cursor.moveToNext()) {
            val v0 = cursor.getBlob(0)
            val vendorId = if(v0 != null && v0.size == 16) UUIDx.fromBytes(v0) else UUID(0,0)
            val v1 = cursor.getBlob(1)
            val photoId = if(v1 != null && v1.size == 16) UUIDx.fromBytes(v1) else UUID(0,0)
            // A null file name is stored as an empty string, and an id blob that is not 16 bytes
            // becomes the nil UUID.
            val fileName = cursor.getString(2) ?: ""
            list.add(DebugPhotoData(vendorId, photoId, fileName))
        }
        cursor.close()
    }
}
