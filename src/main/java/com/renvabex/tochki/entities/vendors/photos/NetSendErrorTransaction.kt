/*
 * Records a failed send on the photo's row: the numeric code is written into the SQL text, the
 * message is bound as a parameter, and changed stays set, so the row remains pending.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray

internal class NetSendErrorTransaction(
    private val code: Int,
    private val errorStr: String,
    private val photo: NetSendPhotoData
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // запоминаем ошибку
        db.execSQL(
            "UPDATE OR IGNORE VendorsPhotos " +
                    "SET syncError = " + code + ", msgError = ? " +
                    "WHERE vendorId = ? AND photoId = ?",
            arrayOf(errorStr, photo.vendorId.toByteArray(), photo.photoId.toByteArray())
        )
    }
}
