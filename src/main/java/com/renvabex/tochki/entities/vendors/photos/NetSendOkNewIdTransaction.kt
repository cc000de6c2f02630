package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

internal class NetSendOkNewIdTransaction(
    private val newPhotoId: UUID,
    private val photo: NetSendPhotoData
) : (SQLiteDatabase) -> Unit {
    /**
     * Both statements match on the old photoId; imageDefault moves to the new id only if it
     * pointed at this photo, and the vendor's 409 (its default photo not found on the server) is
     * cleared with it, so the vendor is sent again.
     */
    override fun invoke(db: SQLiteDatabase) {
        // подставляем правильный photoId
        db.execSQL(
            "UPDATE OR IGNORE VendorsPhotos " +
                    "SET photoId = ?, changed = 0, syncError = 0 " +
                    "WHERE vendorId = ? AND photoId = ?",
            arrayOf(
                newPhotoId.toByteArray(),
                photo.vendorId.toByteArray(),
                photo.photoId.toByteArray()
            )
        )
        // переписываем photoId для imageDefault
        db.execSQL(
            "UPDATE Vendors SET imageDefault = " +
                    newPhotoId.toSQLiteString() + ", syncError = CASE WHEN syncError = 409 THEN 0 ELSE syncError END " +
                    "WHERE id = " + photo.vendorId.toSQLiteString() +
                    " AND imageDefault = " + photo.photoId.toSQLiteString()
        )
    }
}
