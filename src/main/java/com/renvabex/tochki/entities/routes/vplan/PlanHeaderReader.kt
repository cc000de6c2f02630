package com.renvabex.tochki.entities.routes.vplan

import android.database.Cursor
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

/**
 * Maps only the cursor's current row and never moves it; since and till are kept as stored, not
 * widened to day borders.
 */
internal object PlanHeaderReader : (Cursor) -> VPlan.VPlanHeader {
    override fun invoke(cur: Cursor): VPlan.VPlanHeader = VPlan.VPlanHeader(
        id = cur.getBlob(0)?.let {
            if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
        } ?: UUID(0, 0),
        since = TimeX.getAsTimeX(cur.getLong(1)),
        till = TimeX.getAsTimeX(cur.getLong(2)),
        days = cur.getInt(3),
        name = cur.getString(4)
    )
}
