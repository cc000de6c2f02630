/*
 * Converts the first long column of the current row to TimeX without moving the cursor.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor
import com.renvabex.tochki.util.TimeX

private object SentTillTime : (Cursor) -> TimeX {
    override fun invoke(c: Cursor): TimeX {
        return with(TimeX) { c.getLong(0).asTimeX }
    }

}
