/*
 * Maps the current cursor row to a pair of TimeX built from its first two long columns.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor
import com.renvabex.tochki.util.TimeX

private object DbSaveRangeSelect : (Cursor) -> Pair<TimeX, TimeX> {
    override fun invoke(c: Cursor): Pair<TimeX, TimeX> {
        return with(TimeX) { Pair(c.getLong(0).asTimeX, c.getLong(1).asTimeX) }
    }

}
