/*
 * Like VPTaskRemover, but removes every list entry that matches a row's task id and day,
 * rescanning the whole list after each removal until a pass finds nothing.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

/**
 * Remove selected vendor tasks from the list.
 */
class VendorTaskRemover(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<VPlan.VPTask>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).let { cur ->
            while (cur.moveToNext()) {
                val taskId = cur.getBlob(0)?.let {
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                // Both sides are compared at start of day, so a task at any hour of that day
                // matches.
                val taskDayMillis = RTime.startOfDay(cur.getLong(1))
                // Remove all such tasks
                while (true) {
                    var toDeleteIdx = -1
                    list.forEachIndexed { index, vpTask ->
                        if (vpTask.id == taskId && vpTask.time.startOfDay.time == taskDayMillis) {
                            toDeleteIdx = index
                            // Without a guard the scan keeps going, so toDeleteIdx ends at the
                            // last match: tasks A, B, A on one day lose index 2, then index 0, and
                            // the third pass finds none and breaks.
                            return@forEachIndexed
                        }
                    }
                    if (toDeleteIdx != -1) {
                        list.removeAt(toDeleteIdx)
                    } else {
                        break
                    }
                }
            }
            cur.close()
        }
    }
}
