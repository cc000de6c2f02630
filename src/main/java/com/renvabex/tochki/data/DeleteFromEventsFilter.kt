/*
 * Row predicate that returns true for every cursor row.
 */
package com.renvabex.tochki.data

import android.database.Cursor

internal object DeleteFromEventsFilter: (Cursor) -> Boolean {
    override fun invoke(c: Cursor) = true
}
