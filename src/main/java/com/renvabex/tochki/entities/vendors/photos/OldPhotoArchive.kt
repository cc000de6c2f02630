/*
 * Clears both the changed and archive flags on one photo row, found by vendor and photo id written
 * into the SQL text as literals.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toSQLiteString

internal class OldPhotoArchive(private val photo: OldPhotoData) : (SQLiteDatabase)->Unit{
    override fun invoke(database: SQLiteDatabase) {
        database.execSQL(
            "UPDATE VendorsPhotos SET changed = 0, archive = 0 WHERE vendorId = ${photo.vendorId.toSQLiteString()} AND photoId = ${photo.photoId.toSQLiteString()}"
        )
    }
}
