/*
 * Reads task rows for one given plan header and appends each as a TaskTmpl that pairs that header
 * with a VPTask. Columns follow VPTaskReader's order, and the column 3 offset is added to
 * plan.since.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

class VendorTaskTmplReader(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<TaskTmpl>,
    private val plan: VPlan.VPlanHeader
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).let { cur ->
            while (cur.moveToNext()) {
                val t3 = cur.getBlob(0)?.let {
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                val t4 = cur.getBlob(1)?.let {
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                val t5 = cur.getBlob(2)?.let {
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                // If plan came from VendorHeaderReader, since is already moved to that day's
                // start, so offsets count from the start of the day; a header from
                // PlanHeaderReader keeps its stored since.
                val t6 = plan.since + cur.getLong(3)
                val t7 = cur.getString(4)
                val item = TaskTmpl(
                    plan = plan,
                    vpTask = VPlan.VPTask(
                        id = t3,
                        planId = t4,
                        vendorId = t5,
                        time = t6,
                        comments = t7
                    )
                )
                list.add(item)
            }
            cur.close()
        }
    }
}
