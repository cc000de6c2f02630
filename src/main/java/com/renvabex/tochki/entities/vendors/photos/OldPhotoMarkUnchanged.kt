/*
 * Sets changed to 0 on one photo row, found by vendorId and photoId bound as byte arrays;
 * OldPhotoSendDone runs it after a send that returns no error.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray

internal class OldPhotoMarkUnchanged(private val photo: OldPhotoData) : (SQLiteDatabase)->Unit{
    override fun invoke(database: SQLiteDatabase) {
        database.execSQL(
            "UPDATE OR IGNORE VendorsPhotos SET changed = 0 WHERE vendorId = ? AND photoId = ?",
            arrayOf(
                photo.vendorId.toByteArray(),
                photo.photoId.toByteArray()
            )
        )
    }
}
