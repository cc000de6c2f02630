package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.Cursor
import com.renvabex.tochki.util.TimeX

/**
 * Пара времён из первых двух столбцов текущей строки
 */
private object DbTrySetSendPeriodUntilRange : (Cursor) -> Pair<TimeX, TimeX> {
    /**
     * Reads only the current row, so the caller must position the cursor first.
     */
    override fun invoke(c: Cursor): Pair<TimeX, TimeX> {
        return with(TimeX) { Pair(c.getLong(0).asTimeX, c.getLong(1).asTimeX) }
    }

}
