/*
 * Moves a photo row to a new id, clearing its changed flag and sync error, then points the
 * vendor's default image at the new id.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

internal class OldPhotoReplaceId(
    private val newPhotoId: UUID,
    private val photo: OldPhotoData
) :  (SQLiteDatabase)->Unit{
    override fun invoke(database: SQLiteDatabase) {
        database.execSQL(
            "UPDATE OR IGNORE VendorsPhotos SET photoId = ?, changed = 0, syncError = 0 WHERE vendorId = ? AND photoId = ?",
            arrayOf(
                newPhotoId.toByteArray(),
                photo.vendorId.toByteArray(),
                photo.photoId.toByteArray()
            )
        )
        // Only rewrites imageDefault if it still holds the old photo id, and it runs even when the
        // first update was ignored.
        database.execSQL("UPDATE Vendors SET imageDefault = ${newPhotoId.toSQLiteString()} WHERE id = ${photo.vendorId.toSQLiteString()} AND imageDefault = ${photo.photoId.toSQLiteString()}")
    }
}
