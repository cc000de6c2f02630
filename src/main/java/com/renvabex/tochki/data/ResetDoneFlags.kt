/*
 * Sets done back to 0 on every Tasks row where it is -1. Other values stay as they are.
 */
package com.renvabex.tochki.data

import android.database.sqlite.SQLiteDatabase

internal object ResetDoneFlags: (SQLiteDatabase) -> Unit {
    override fun invoke(t: SQLiteDatabase) = t.execSQL("UPDATE Tasks SET done = 0 WHERE done = -1")
}
