/*
 * Marks a vendor's photo row as synced and not archived, matching on vendor and photo id only;
 * unlike the OR IGNORE updates here, a constraint conflict aborts the statement.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toSQLiteString

internal class NetSendUpdateTransaction(
    private val photo: NetSendPhotoData
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL(
            "UPDATE VendorsPhotos " +
                    "SET changed = 0, archive = 0 " +
                    "WHERE vendorId = " + photo.vendorId.toSQLiteString() + " AND " +
                    "photoId = " + photo.photoId.toSQLiteString()
        )
    }
}
