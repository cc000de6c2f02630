/*
 * Turns the long in column 0 of the cursor's current row into a TimeX.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor

import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX

internal object LastFullOptimizedFixReader : (Cursor)->TimeX {
    override fun invoke(cursor: Cursor): TimeX =
        cursor.getLong(0).asTimeX
}
