/*
 * Reads column 0 of the cursor's current row as an Int.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor

internal object PointsCountForADayReader : (Cursor)->Int {
    override fun invoke(cursor: Cursor): Int =
        cursor.getInt(0)
}
