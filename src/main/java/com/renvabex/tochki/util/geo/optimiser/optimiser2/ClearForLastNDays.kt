/*
 * Deletes rows in a time window: smoothed points and optimize reports with time inclusively
 * between since and till, and send reports from since on.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX

private class ClearForLastNDays(private val since: TimeX, private val till: TimeX) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM TrackSmoothed WHERE time >= ${since.time} AND time <= ${till.time}")
        db.execSQL("DELETE FROM TrackOptimizeReport WHERE time >= ${since.time} AND time <= ${till.time}")
        // This delete has no upper bound, so send-report rows after till are removed too.
        db.execSQL("DELETE FROM TrackSendReport WHERE time >= ${since.time}")
    }
}
