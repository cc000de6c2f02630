/*
 * Returns the integer in the first column of the current row; the cursor must already be
 * positioned.
 */
package com.renvabex.tochki.entities.vendors

import android.database.Cursor

internal object NumberWithErrorsOfSendReader : (Cursor) -> Int {

    override fun invoke(cursor: Cursor): Int {
        return cursor.getInt(0)
    }
}
