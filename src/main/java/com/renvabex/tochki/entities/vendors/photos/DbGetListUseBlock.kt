/*
 * Runs a caller-supplied query and appends one VendorPhoto per row to the given list; column 0 is
 * the photo id, 1 the vendor id, 2 the file name and 3 a long.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

class DbGetListUseBlock (
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<VendorPhoto>,
    private val imageDefaultId: UUID?
    ) : (SQLiteDatabase) -> Unit {
    /**
     * Entries already in the list are kept, and the cursor is closed only after the last row has
     * been read.
     */
    override fun invoke(db: SQLiteDatabase) {
        val cur = db.rawQuery(sql, selectionArgs)
        while( cur.moveToNext() ){
            // a blob that is not a 16-byte UUID is read as the zero UUID
            val idBlob = cur.getBlob(0)
            val id = if (idBlob != null && idBlob.size == 16) UUIDx.fromBytes(idBlob) else UUID(0L, 0L)
            val vendorIdBlob = cur.getBlob(1)
            val vendorId = if (vendorIdBlob != null && vendorIdBlob.size == 16) UUIDx.fromBytes(vendorIdBlob) else UUID(0L, 0L)
            list.add(VendorPhoto(
                id                 // id
                , vendorId         // vendorId
                , cur.getString(2) // fileName
                , cur.getLong(3)
                , id == imageDefaultId               // isDefault
            ))
        }
        cur.close()
    }
}
