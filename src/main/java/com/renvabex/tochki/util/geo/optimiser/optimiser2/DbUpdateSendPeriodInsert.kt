/*
 * Inserts or replaces a send-report row for the day start, storing the since to till period both
 * as two times and as text.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.toSQL

private class DbUpdateSendPeriodInsert(
    private val startOfDay: TimeX,
    private val since: TimeX,
    private val till: TimeX
) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // Both strings pass through toSQL before they are placed unquoted in the statement below.
        val timeStr = startOfDay.dtz.toSQL
        val periodStr = since.periodTo(till).toSQL

        db.execSQL(
            """INSERT OR REPLACE INTO TrackSendReport 
                            (time, timeStr, period1, period2, periodStr) 
                            VALUES (${startOfDay.time}, $timeStr, ${since.time}, ${till.time}, $periodStr)"""
        )
    }

}
