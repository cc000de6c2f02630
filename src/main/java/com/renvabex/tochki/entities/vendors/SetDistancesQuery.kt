/*
 * Reads pairs of vendor id and distance from a raw query into the caller's mutable map, keyed by
 * vendor UUID.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal class SetDistancesQuery(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val distances: MutableMap<UUID, Long>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val cursor = database.rawQuery(sql, selectionArgs)
        while (cursor.moveToNext()) {
            // Ids that are NULL or not 16 bytes all map to UUID(0, 0), so such rows share one key
            // and the last one read wins.
            val id = cursor.getBlob(0)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
            } ?: UUID(0, 0)
            // Column 1 must hold the distance as an integer value.
            val distance = cursor.getLong(1)
            distances.put(id, distance)
        }
        cursor.close()
    }
}
