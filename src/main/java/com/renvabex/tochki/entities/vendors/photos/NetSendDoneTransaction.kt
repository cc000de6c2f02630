/*
 * Clears the changed flag on a vendor's photo row once the server has accepted it, so it is no
 * longer pending; archive is left as it is.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray

internal class NetSendDoneTransaction(
    private val photo: NetSendPhotoData
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL(
            "UPDATE OR IGNORE VendorsPhotos " +
                    "SET changed = 0 " +
                    "WHERE vendorId = ? AND photoId = ?",
            arrayOf(photo.vendorId.toByteArray(), photo.photoId.toByteArray())
        )
    }
}
