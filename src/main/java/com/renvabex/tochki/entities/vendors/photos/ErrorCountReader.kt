/*
 * Reads the first column of the current cursor row as an Int.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.Cursor

internal object ErrorCountReader: Function1<Cursor,Int> {
    override fun invoke(cursor: Cursor): Int {
        return cursor.getInt(0)
    }
}
