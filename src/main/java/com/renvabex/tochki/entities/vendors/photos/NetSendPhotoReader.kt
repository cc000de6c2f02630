/*
 * Maps the current cursor row to a NetSendPhotoData by column position, so the query must select
 * vendorId, distributorCode, photoId, fileName and delete in that order.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.Cursor
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal object NetSendPhotoReader : (Cursor)->NetSendPhotoData{
    override fun invoke(cursor: Cursor): NetSendPhotoData {
        // Blobs that are missing or not 16 bytes long fall back to the zero UUID
        val vendorId = cursor.getBlob(0)?.takeIf { it.size == 16 }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L)
        val distributorCode = cursor.getLong(1)
        val photoId = cursor.getBlob(2)?.takeIf { it.size == 16 }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L)
        val fileName = cursor.getString(3) ?: ""
        // Any nonzero integer counts as a delete, so 2 gives true and only 0 gives false.
        val delete = cursor.getLong(4) != 0L
        return NetSendPhotoData(vendorId, distributorCode, photoId, fileName, delete)
    }
}
