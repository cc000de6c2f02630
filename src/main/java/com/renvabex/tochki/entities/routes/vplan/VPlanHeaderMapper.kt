/*
 * Builds a plan header from one cursor row: a 16-byte plan id, start and end times converted by
 * asTimeX, a day count and a name.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.Cursor
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

/**
 * Read from cursor headers of planned visits
 */

object VPlanHeaderMapper : (Cursor) -> VPlan.VPlanHeader {
    override fun invoke(cursor: Cursor): VPlan.VPlanHeader {
        // A missing or wrongly sized blob yields the zero UUID rather than an exception.
        val planId =  cursor.getBlob(0)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0)}?: UUID(0,0)
        val since = cursor.getLong(1).asTimeX
        val till = cursor.getLong(2).asTimeX
        val days = cursor.getInt(3)
        val name = cursor.getString(4)
        return VPlan.VPlanHeader(planId, since, till, days, name)
    }
}
