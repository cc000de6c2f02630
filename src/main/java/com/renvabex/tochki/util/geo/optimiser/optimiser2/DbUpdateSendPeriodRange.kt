/*
 * Reads the current cursor row as a pair of TimeX, taken from its first two long columns in order.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor
import com.renvabex.tochki.util.TimeX

private object DbUpdateSendPeriodRange : (Cursor) -> Pair<TimeX, TimeX> {
    override fun invoke(c: Cursor): Pair<TimeX, TimeX> {
        return with(TimeX) { Pair(c.getLong(0).asTimeX, c.getLong(1).asTimeX) }
    }

}
