/*
 * Sets the send period of every send-report row whose time is inclusively between time1 and time2
 * to sinceFix through till.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX

private class DbUpdateSendPeriodUpdate(
    private val sinceFix: TimeX,
    private val till: TimeX,
    private val periodStr: String,
    private val time1: Long,
    private val time2: Long
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // periodStr is inserted unquoted, so it must already be in SQL literal form.
        db.execSQL(
            "UPDATE TrackSendReport \n                            SET period1 = ${sinceFix.time}, period2 = ${till.time}, periodStr = $periodStr " +
                    "WHERE time >= $time1 AND time <= $time2"
        )
    }
}
