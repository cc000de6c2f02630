/*
 * Empties the VendorsStates table when invoked, deleting all rows unconditionally.
 */
package com.renvabex.tochki.data

import android.database.sqlite.SQLiteDatabase

internal object ClearStates: (SQLiteDatabase) -> Unit {
    override fun invoke(t: SQLiteDatabase) {
        t.execSQL("DELETE FROM VendorsStates")
    }
}
