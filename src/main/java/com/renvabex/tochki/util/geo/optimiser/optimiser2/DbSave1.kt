/*
 * Writes one optimize-report row for the day start, with the raw period running from startOfDay to
 * endOfDay, a zeroed optimized period and the last full-optimize time.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX

private class DbSave1(
    private val startOfDay: TimeX,
    private val timeStr: String,
    private val endOfDay: TimeX,
    private val periodRaw: String,
    private val lastFullOptimizedFix: TimeX
) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // timeStr and periodRaw are placed unquoted, so they must already be SQL literals; on a
        // uniqueness conflict the existing row is replaced.
        db.execSQL(
            """INSERT OR REPLACE INTO TrackOptimizeReport 
                    (time, timeStr, rawPeriod1, rawPeriod2, rawPeriodStr, optPeriod1, optPeriod2, optPeriodStr, lastFullOptimized) 
                    VALUES (${startOfDay.time}, $timeStr, ${startOfDay.time}, ${endOfDay.time}, $periodRaw, 0, 0, "", ${lastFullOptimizedFix.time})"""
        )
    }
}
