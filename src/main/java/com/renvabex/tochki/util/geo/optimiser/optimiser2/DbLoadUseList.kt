package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase

private class DbLoadUseList(
    private val sql: String,
    private val selectionArgs: Array<String>?,
    private val list: MutableList<TrackItem>
) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        val cursor = db.rawQuery(sql, selectionArgs)
        // Rows are appended in cursor order to the caller's list, keeping existing entries;
        // columns must come as time, lat, lon, number, duration.
        while (cursor.moveToNext()) {
            list.add(
                TrackItem(
                    time = cursor.getLong(0),
                    lat = cursor.getDouble(1),
                    lon = cursor.getDouble(2),
                    numberOfPoints = cursor.getInt(3),
                    duration = cursor.getLong(4)
                )
            )
        }
        cursor.close()
    }
}
