/*
 * Runs a query on the given database and appends each result row to the caller's list as a
 * VisitPlanInterval. Columns are read by position: id blob, since, till and days.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

class VisitPlanIntervalCollector(val sql: String, val selectionArgs: Array<String>, val list: MutableList<VisitPlanInterval>):
    Function1<SQLiteDatabase, Unit> {
    override fun invoke(db: SQLiteDatabase) {
        val plansCursor = db.rawQuery(sql, selectionArgs)
        while (plansCursor.moveToNext()) {
            val blob = plansCursor.getBlob(0)
            // An id blob that is null or not 16 bytes becomes UUID(0, 0), so the row is kept
            // rather than dropped.
            val planId = if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else UUID(0L, 0L)
            // since is moved to the start of its day and till to the end of its day, so the
            // interval covers whole days.
            list.add(
                VisitPlanInterval(
                    planId,
                    plansCursor.getLong(1).asTimeX.startOfDay,
                    plansCursor.getLong(2).asTimeX.endOfDay,
                    plansCursor.getInt(3)
                )
            )
        }
        plansCursor.close()
    }
}
