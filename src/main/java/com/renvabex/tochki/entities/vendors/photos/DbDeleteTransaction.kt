/*
 * Soft-deletes one vendor photo: the row matching vendor, distributor code and photo id is flagged
 * archived and changed rather than removed; no matching row means no effect, and the file on disk
 * is not touched.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

internal class DbDeleteTransaction (
    private val vendorId: UUID,
    private val distributorCode: Long,
    private val photoId: UUID
    ) : (SQLiteDatabase) -> Unit {
    override fun invoke(tr: SQLiteDatabase) {
        val s = ("UPDATE VendorsPhotos SET changed = 1, archive = 1 WHERE "
                + "vendorId = " + vendorId.toSQLiteString() + " AND "
                + "distributorCode = " + distributorCode + " AND "
                + "photoId = " + photoId.toSQLiteString())
        tr.execSQL(s)
    }
}
