package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase

/**
 * Deletes every send-report row and leaves the other track tables as they are.
 */
private object DebugClearReport : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM TrackSendReport")
    }

}
