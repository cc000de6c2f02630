/*
 * Reads the current cursor row's first column as text, turning null into an empty string.
 */
package com.renvabex.tochki.entities.vendors.classifiers

import android.database.Cursor

object ValueNameReader : (Cursor) -> String {
    override fun invoke(cursor: Cursor) = cursor.getString(0) ?: ""
}
