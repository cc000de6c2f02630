/*
 * Reads the current row's column 0 as a long and wraps it as a TimeX.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor

import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX

internal object TimeEndReader2 : (Cursor)->TimeX {
    override fun invoke(cursor: Cursor): TimeX =
        cursor.getLong(0).asTimeX
}
