/*
 * Runs a task query and turns each row into a VPTask appended to the caller's list. The stored
 * column 3 value is an offset that becomes an absolute time when added to fixedStartOfPlan, so
 * reading the same rows with a different plan start gives shifted times.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

/**
 * Read tasks into the list.
 */
class VPTaskReader(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<VPlan.VPTask>,
    private val fixedStartOfPlan: TimeX
) : (SQLiteDatabase) -> Unit {
    /**
     * Columns must come as task id, plan id, vendor id, time offset, comments; rows are
     * appended to list.
     */
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).let { cur ->
            while (cur.moveToNext()) {
                val tmp1 = cur.getBlob(0)?.let {
                    // Each id column falls back to UUID(0, 0) when its blob is null or is not 16
                    // bytes long.
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                val tmp2 = cur.getBlob(1)?.let {
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                val tmp3 = cur.getBlob(2)?.let {
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                val tmp4 = fixedStartOfPlan + cur.getLong(3)
                val tmp5 = cur.getString(4)
                val item = VPlan.VPTask(
                    id = tmp1,
                    planId = tmp2,
                    vendorId = tmp3,
                    time = tmp4,
                    comments = tmp5
                )
                list.add(item)
            }
            // The cursor is closed only after every row has been appended.
            cur.close()
        }
    }
}
