/*
 * Saves one slice of smoothed track and its daily optimization report against a given
 * SQLiteDatabase. It first deletes smoothed rows in the clear window and inserts every subList
 * item. Then it replaces the report rows for the day starting at startOfDay. Last, it asks
 * SmoothedTrack.SendHelper to set the send period from where subList begins. Both list and subList
 * must be non-empty, since first() and last() throw on empty lists.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase

import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toSQL

internal class SmoothedTrackDbSaveTransaction (
    private val clearSince: TimeX,
    private val clearTill: TimeX,
    private val startOfDay: TimeX,
    private val endOfDay: TimeX,
    private val rawSinceOld: TimeX,
    private val rawSince: TimeX,
    private val rawTill: TimeX,
    private val list: List<TrackItem>,
    private val lastFullOptimizedFix: TimeX,
    private val subList: List<TrackItem>,
    private val optSinceOld: TimeX,
): (SQLiteDatabase) -> Unit{ // transaction
    override fun invoke(db: SQLiteDatabase) {

        // first clear Smoothed between clear Since and Till
        db.execSQL("DELETE FROM TrackSmoothed WHERE time >= ${clearSince.time} AND time <= ${clearTill.time}")

        // INSERT OR REPLACE overwrites a row that clashes on a unique key instead of failing the
        // whole call.
        val sqlInsTps = "INSERT OR REPLACE INTO TrackSmoothed (time, lat, lon, number, duration, timeStr) VALUES (?, ?, ?, ?, ?, ?)"
        // One compiled statement is reused for each item, and use closes it after the loop even if
        // an insert throws.
        db.compileStatement(sqlInsTps).use { stmt ->
            subList.forEach {
                // An item's time is its end, and its start is time minus duration, as derived
                // below.
                stmt.bindLong  (1, it.time) // time !!!!
                stmt.bindDouble(2, it.lat)
                stmt.bindDouble(3, it.lon)
                stmt.bindLong  (4, it.numberOfPoints.toLong()) // numberOfPoints
                stmt.bindLong  (5, it.duration)
                // timeStr stores a formatted copy of the same instant through dtz.
                stmt.bindString(6, it.time.dtz)
                stmt.executeInsert()
            }
        }

        // then fill data about optimization for that day
        db.execSQL("DELETE FROM TrackOptimizeReport WHERE time >= ${startOfDay.time} AND time < ${endOfDay.time}")
        val _startOfDayStr  = startOfDay.toRFCWithoutMillisFast.toSQL
        // The reported raw period runs from the minOf of the old and new raw starts up to rawTill.
        val _rawSince       = rawSinceOld.minOf(rawSince)
        val _rawPeriodStr   = (_rawSince periodTo rawTill).toSQL
        // The optimized start is the first item's time minus its duration, so 5000 and 600 give
        // 4600, then combined with optSinceOld through minOf.
        val _optSince       = optSinceOld.minOf(list.first().time - list.first().duration)
        // The optimized end is the last item's time, the end of list.
        val _optTill        = list.last().time.asTimeX
        val _optPeriodStr   = (_optSince periodTo _optTill).toSQL
        // Values are pasted into the SQL text, with the string fields passed through toSQL and the
        // times written as bare longs.
        val insert = "INSERT OR REPLACE INTO TrackOptimizeReport " +
                "(time, timeStr, rawPeriod1, rawPeriod2, rawPeriodStr, optPeriod1, optPeriod2, optPeriodStr, lastFullOptimized) VALUES (" +
                "${startOfDay.time}, $_startOfDayStr, " +
                "${_rawSince.time}, ${rawTill.time}, " +
                "$_rawPeriodStr, " +
                "${_optSince.time}, ${_optTill.time}, " +
                "$_optPeriodStr, " +
                "${lastFullOptimizedFix.time})"
        db.execSQL(insert)

        // SET SEND PERIOD !!!
        val startOfSubList = subList.first().time - subList.first().duration // start of the first item of subList
        val startOfSubListTimeX: TimeX = startOfSubList.asTimeX
        Logs.i("SmTrack", "dbSave: try set send period from: ${startOfSubListTimeX.flexDtz}")
        // The same db handle is passed on, so these writes go through the same connection as the
        // deletes and inserts above.
        SmoothedTrack.SendHelper.dbTrySetSendPeriodUntil(startOfSubListTimeX, db)

    }
}
