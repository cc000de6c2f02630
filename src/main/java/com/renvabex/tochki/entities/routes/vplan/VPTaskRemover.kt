/*
 * For each row of the query, drops from the caller's list the first task whose id equals the row's
 * id and whose start of day equals the row's time taken to start of day; a row that matches
 * nothing changes nothing.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

class VPTaskRemover(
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
                val dayMillis = RTime.startOfDay(cur.getLong(1))
                // Remove the first such task
                var toDeleteIdx = -1
                list.forEachIndexed { index, vpTask ->
                    if (toDeleteIdx == -1 && vpTask.id == taskId && vpTask.time.startOfDay.time == dayMillis) {
                        // forEachIndexed cannot break, so this return only skips the current
                        // element; the toDeleteIdx == -1 guard keeps the first match, so matches
                        // at 1 and 4 remove index 1.
                        toDeleteIdx = index
                        return@forEachIndexed
                    }
                }
                if (toDeleteIdx != -1) {
                    list.removeAt(toDeleteIdx)
                }
            }
            cur.close()
        }
    }
}
