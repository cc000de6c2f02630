/*
 * Records a sync failure on one photo row like OldPhotoErrorMsg, but also sets changed to 0.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray

internal class OldPhotoErrorSync(
    private val code: Int,
    private val errorStr: String,
    private val photo: OldPhotoData
) : (SQLiteDatabase)->Unit{
    override fun invoke(database: SQLiteDatabase) {
        // The Int code goes into the SQL text, while the message and both ids are bound as
        // parameters, with ids as byte arrays.
        database.execSQL(
            "UPDATE OR IGNORE VendorsPhotos SET syncError = $code," +
                    " msgError = ?," +
                    " changed = 0" +
                    " WHERE vendorId = ? AND photoId = ?",
            arrayOf(errorStr, photo.vendorId.toByteArray(), photo.photoId.toByteArray())
        )
    }
}
