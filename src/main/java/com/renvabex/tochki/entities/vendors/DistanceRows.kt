/*
 * Runs a raw query on the given database and appends one vendor coordinate entry to the caller's
 * list for each result row.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal class DistanceRows(
    private val sql: String,
    private val selectionArgs: Array<String>?,
    private val list: MutableList<Vendor.Companion.VendorLatLon>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).apply {
            while (moveToNext()) {
                val bytes = getBlob(0)
                // A null or wrong-length id blob does not skip the row; the entry is still added,
                // with a zero UUID.
                val id: UUID = if (bytes == null || bytes.size != 16) UUID(0, 0) else
                    UUIDx.fromBytes(bytes)
                // Columns 1 and 2 are read as latitude and longitude, so the SQL must select the
                // id, lat and lon columns in that order.
                val lat = getDouble(1)
                val lon = getDouble(2)
                list.add(Vendor.Companion.VendorLatLon(id, lat, lon))
            }
            close()
        }
    }
}
