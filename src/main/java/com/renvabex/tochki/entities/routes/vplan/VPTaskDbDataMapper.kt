/*
 * Turns one cursor row into visit plan task data, reading the plan and vendor ids, time shift and
 * comment by column position 0 to 3.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.Cursor
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

/**
 * Maps a cursor row to task data of a visit plan.
 */

object VPTaskDbDataMapper : (Cursor) -> VPTaskDbData {
    override fun invoke(cursor: Cursor): VPTaskDbData {
        // A null blob or one not exactly 16 bytes gives the zero UUID instead of failing.
        val planId =  cursor.getBlob(0)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0)}?: UUID(0,0)
        val vendorId =  cursor.getBlob(1)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0)}?: UUID(0,0)
        val timeShift = cursor.getLong(2)
        val comment = cursor.getString(3)
        // The constructor takes the comment before the shift, the reverse of the column order read
        // above.
        return VPTaskDbData(planId, vendorId, comment, timeShift)
    }
}
