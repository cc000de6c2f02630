/*
 * Deletes smoothed track rows with time up to and including untilTime.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase

private class DbClear(private val untilTime: Long) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        val valLastTimeNeeded = untilTime
        // An untilTime of 0 is the signal to empty the whole table.
        if (valLastTimeNeeded == 0L) {
            db.execSQL("DELETE FROM TrackSmoothed")
        } else {
            db.execSQL("DELETE FROM TrackSmoothed WHERE time <= $valLastTimeNeeded")
        }
    }
}
