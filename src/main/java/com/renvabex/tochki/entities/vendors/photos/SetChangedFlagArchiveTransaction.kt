/*
 * Clears syncError and sets archive on the photos whose photoId appears in ids, which is pasted
 * raw into the IN list.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase

internal class SetChangedFlagArchiveTransaction(private val ids: String): Function1<SQLiteDatabase,Unit> {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL("UPDATE VendorsPhotos SET syncError = 0, archive = 1 WHERE photoId IN ($ids)")
    }
}
