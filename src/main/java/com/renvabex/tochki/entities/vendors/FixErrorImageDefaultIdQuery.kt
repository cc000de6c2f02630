/*
 * Runs a raw query and adds to the caller's list only the vendors that have both a default image
 * id and a non-blank error message. Each row is read by column position, and nothing is returned:
 * the results live in the list passed in.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.isEmpty
import java.util.UUID

internal class FixErrorImageDefaultIdQuery(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<Data>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val cursor = database.rawQuery(sql, selectionArgs)
        // The query must select the id, name, default image id and error message as columns 0 to
        // 3, in that order.
        while (cursor.moveToNext()) {
            // A NULL blob, or one that is not 16 bytes, yields UUID(0, 0) rather than failing, so
            // the row is still read.
            val id = cursor.getBlob(0)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
            } ?: UUID(0, 0)
            val name = cursor.getString(1)
            val imageDefaultId = cursor.getBlob(2)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
            } ?: UUID(0, 0)
            val msgError = if (cursor.isNull(3)) null else cursor.getString(3)

            // Only rows that have a default image and an error message are collected
            val obj = if (imageDefaultId.isEmpty() || msgError.isNullOrBlank()) null else Data(
                id,
                name,
                imageDefaultId,
                msgError
            )
            if (obj != null) list.add(obj)
        }
        // The cursor is closed only after every row has been read.
        cursor.close()
    }
}
