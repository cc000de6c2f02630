package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

/**
 * Appends one header per row; column order is id, since, till, days, name.
 */
class VendorHeaderReader(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<VPlan.VPlanHeader>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).let { cur ->
            while (cur.moveToNext()) {
                val tmp1 = cur.getBlob(0)?.let {
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                // A since of 14:30 becomes that day's start and till becomes its day's end, so
                // the plan spans whole days.
                val tmp2 = TimeX.getAsTimeX(cur.getLong(1)).startOfDay
                val tmp3 = TimeX.getAsTimeX(cur.getLong(2)).endOfDay
                val tmp4 = cur.getInt(3)
                val tmp5 = cur.getString(4)
                // Extend X-time values to day borders
                val item = VPlan.VPlanHeader(
                    id = tmp1,
                    since = tmp2,
                    till = tmp3,
                    days = tmp4,
                    name = tmp5
                )
                list.add(item)
            }
            cur.close()
        }
    }
}
