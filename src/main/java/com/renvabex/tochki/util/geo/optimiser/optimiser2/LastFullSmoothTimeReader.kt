/*
 * Returns column 0 of the cursor's current row as a long.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor

internal object LastFullSmoothTimeReader : (Cursor)->Long {
    override fun invoke(cursor: Cursor): Long =
        cursor.getLong(0)
}
