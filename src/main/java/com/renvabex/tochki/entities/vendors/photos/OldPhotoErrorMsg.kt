/*
 * Records a sync failure on one photo row, storing the error code and message while leaving its
 * changed flag as it was.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray

internal class OldPhotoErrorMsg(
    private val code: Int,
    private val errorStr: String,
    private val photo: OldPhotoData
) : (SQLiteDatabase)->Unit{
    override fun invoke(database: SQLiteDatabase) {
        // OR IGNORE skips a row whose update hits a constraint conflict instead of aborting; the
        // code is written into the SQL text.
        database.execSQL(
            "UPDATE OR IGNORE VendorsPhotos SET syncError = $code," +
                    " msgError = ?" +
                    " WHERE vendorId = ? AND photoId = ?",
            arrayOf(errorStr, photo.vendorId.toByteArray(), photo.photoId.toByteArray())
        )
    }
}
