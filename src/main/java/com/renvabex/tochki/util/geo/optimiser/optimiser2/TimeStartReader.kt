/*
 * Gives the start time as column 0 minus column 1, so 5000 and 600 give 4600.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor

import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX

internal object TimeStartReader : (Cursor)->TimeX {
    override fun invoke(cursor: Cursor): TimeX =
        (cursor.getLong(0) - cursor.getLong(1)).asTimeX
}
