/*
 * Empties the VendorsFormats table; with no WHERE clause, every row is deleted.
 */
package com.renvabex.tochki.data

import android.database.sqlite.SQLiteDatabase

internal object ClearFormats: (SQLiteDatabase) -> Unit {
    override fun invoke(t: SQLiteDatabase) {
        t.execSQL("DELETE FROM VendorsFormats")
    }
}
