/*
 * After a photo download, stores its file name on every row with that vendor and photo id, marked
 * unchanged and not archived; OR IGNORE skips a row whose update would break a constraint.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.toByteArray
import java.io.File
import java.util.UUID

internal class NetGetPhotoFileWriter(
    private val file: File,
    private val vendorId: UUID,
    private val photoId: UUID
    ) : (SQLiteDatabase) -> Unit{
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL(
            "UPDATE OR IGNORE VendorsPhotos " +
                    "SET fileName = ?, changed = 0, archive = 0 " +
                    "WHERE vendorId = ? AND photoId = ?",
            arrayOf(file.name, vendorId.toByteArray(), photoId.toByteArray())
        )
    }
}
