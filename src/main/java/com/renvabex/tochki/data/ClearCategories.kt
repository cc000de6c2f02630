/*
 * Empties the VendorsCategories table by deleting every row when invoked with a database.
 */
package com.renvabex.tochki.data

import android.database.sqlite.SQLiteDatabase

internal object ClearCategories: (SQLiteDatabase) -> Unit {
    override fun invoke(t: SQLiteDatabase) {
        t.execSQL("DELETE FROM VendorsCategories")
    }
}
