/*
 * Reads the first column of the current cursor row as a long, returned as TimeX.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor
import com.renvabex.tochki.util.TimeX

private object PrevSentTillTime : (Cursor) -> TimeX {
    override fun invoke(c: Cursor): TimeX {
        return with(TimeX) { c.getLong(0).asTimeX }
    }

}
