/*
 * Reads a vendor's default-photo id from column 0 of the current cursor row; a null blob or one
 * not 16 bytes long yields null.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.Cursor
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal object ImageDefaultIdReader : (Cursor) -> UUID? {
    override fun invoke (cur: Cursor): UUID? {
        val b = cur.getBlob(0)
        return if (b != null && b.size == 16) UUIDx.fromBytes(b) else null
    }
}
