/*
 * Marks, in a single update, every vendor with changed = 0, a phone and a nonzero latitude, and
 * resets its sync error.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase

internal object ModifyNotEmptyCoordinatesTransaction : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        database.execSQL(
            "UPDATE Vendors SET syncerror = 0, changed = 8" +
            " WHERE changed = 0 AND phone is not NULL AND lat <> 0"
        )
    }
}
