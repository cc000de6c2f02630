/*
 * Deletes send-report rows whose time is at or after the given time, keeping earlier rows.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase

private class DebugClearReportFromToday(private val time: Long) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM TrackSendReport WHERE time >= $time")
    }

}
