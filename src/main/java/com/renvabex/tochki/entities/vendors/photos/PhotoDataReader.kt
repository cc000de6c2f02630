/*
 * Maps one cursor row to PhotoData from columns in this order: vendor id blob, photo time, photo
 * id blob, texts and a shared flag.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.Cursor
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal object PhotoDataReader: Function1<Cursor,PhotoData> {
    override fun invoke(cursor: Cursor): PhotoData {
        // A blob that is not a 16-byte UUID is read as the nil UUID
        val v0 = cursor.getBlob(0)
        val vId = if(v0 != null && v0.size == 16) UUIDx.fromBytes(v0) else UUID(0,0)
        val photoTime = cursor.getLong(1)
        val v2 = cursor.getBlob(2)
        val pId = if(v2 != null && v2.size == 16) UUIDx.fromBytes(v2) else UUID(0,0)
        var texts = cursor.getString(3)
        // A null texts column becomes an empty string, so PhotoData never gets null texts.
        if (texts == null) texts = ""
        // Any nonzero value counts as shared, so 2 gives true just as 1 does.
        val shared = cursor.getLong(4) != 0L

        return PhotoData(vId, photoTime, pId, texts, shared)
    }
}
