/*
 * Reads column 0 of the cursor's current row as an Int, so the cursor must already be positioned.
 */
package com.renvabex.tochki.data

import android.database.Cursor

internal object ReadFirstInt: (Cursor) -> Int {
    override fun invoke(c: Cursor) = c.getInt(0)
}
