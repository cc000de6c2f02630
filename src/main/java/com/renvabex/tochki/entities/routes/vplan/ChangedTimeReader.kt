/*
 * Appends one VPlanChangedTime per result row to the caller's list, with the id from the column 0
 * blob and changedTime from the column 1 long; the list is not cleared first.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

class ChangedTimeReader(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<VPlan.VPlanChangedTime>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).let { cur ->
            while (cur.moveToNext()) {
                val tmp = cur.getBlob(0)?.let {
                    // A null blob, or one that is not exactly 16 bytes long, falls back to UUID(0,
                    // 0).
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0L, 0L)
                } ?: UUID(0L, 0L)
                val hour = cur.getLong(1)
                val item = VPlan.VPlanChangedTime(
                    id = tmp,
                    changedTime = hour
                )
                list.add(item)
            }
            cur.close()
        }
    }
}
