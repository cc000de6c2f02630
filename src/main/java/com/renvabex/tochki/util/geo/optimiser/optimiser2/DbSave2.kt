/*
 * Rewrites the optimize report for one day. It first deletes the day's rows, then inserts one row
 * whose raw and optimized periods are both rawSince to rawTill, with periodRaw as the text of
 * each.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX

private class DbSave2(
    private val startOfDay: TimeX,
    private val endOfDay: TimeX,
    private val timeStr: String,
    private val rawSince: TimeX,
    private val rawTill: TimeX,
    private val periodRaw: String,
    private val lastTimeOfFullOptimize: TimeX
) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // The range is half-open: startOfDay 1000 and endOfDay 2000 remove times 1000 to 1999 and
        // keep 2000, so other rows from that day go as well.
        db.execSQL("DELETE FROM TrackOptimizeReport WHERE time >= ${startOfDay.time} AND time < ${endOfDay.time}")
        db.execSQL(
            """INSERT OR REPLACE INTO TrackOptimizeReport 
                    (time, timeStr, rawPeriod1, rawPeriod2, rawPeriodStr, optPeriod1, optPeriod2, optPeriodStr, lastFullOptimized) 
                    VALUES (${startOfDay.time}, $timeStr, ${rawSince.time}, ${rawTill.time}, $periodRaw, ${rawSince.time}, ${rawTill.time}, $periodRaw, ${lastTimeOfFullOptimize.time})"""
        )
    }
}
