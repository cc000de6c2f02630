/*
 * Row predicate that returns true for any cursor row.
 */
package com.renvabex.tochki.data

import android.database.Cursor

internal object DeleteFromTasksFilter: (Cursor)->Boolean {
    override fun invoke(c: Cursor) = true
}
