/*
 * Turns the rows of a raw vendor query into REST vendor objects and appends them to the caller's
 * list. Each row is read by fixed column position, wrapped in a Vendor and converted with
 * toVendorRest. Coordinates are read only when sendCoordinates is true.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

internal class SendVendorsQuery(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<RestControl.Vendor>,
    private val sendCoordinates: Boolean
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val cursor = database.rawQuery(sql, selectionArgs)
        while (cursor.moveToNext()) {
            // A NULL id blob, or one that is not 16 bytes, becomes UUID(0, 0), so the row is still
            // sent.
            val id = cursor.getBlob(0)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
            } ?: UUID(0, 0)
            val managerId = cursor.getString(1)
            // A NULL name becomes an empty string, while managerId, address, phone and description
            // stay nullable as returned.
            val nameVendor = cursor.getString(2).orEmpty()
            // With sendCoordinates false, columns 3 and 4 are never read and both values go out as
            // 0.0.
            val lat = if (sendCoordinates) cursor.getDouble(3) else 0.0
            val lon = if (sendCoordinates) cursor.getDouble(4) else 0.0
            val address = cursor.getString(5)
            val phone = cursor.getString(6)
            val cost = cursor.getInt(7)
            val description = cursor.getString(8)
            // status is passed on as true only when it equals 1; for example, 0 and 2 both give
            // false.
            val status = cursor.getInt(9)
            val changed = cursor.getLong(10)

            // Unlike the vendor id, an image id that is NULL or not 16 bytes becomes null, so a
            // bad blob means no image.
            val imageDefault = cursor.getBlob(11)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else null
            }
            val image1 = cursor.getBlob(12)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else null
            }
            val image2 = cursor.getBlob(13)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else null
            }
            val image3 = cursor.getBlob(14)?.let {
                if (it.size == 16) UUIDx.fromBytes(it) else null
            }
            val rating = cursor.getDouble(15)

            val obj = Vendor(
                id,
                managerId,
                nameVendor,
                lat,
                lon,
                rating,
                address,
                phone,
                cost,
                description,
                status == 1,
                changed,
                imageDefault,
                image1,
                image2,
                image3
            )
            list.add(obj.toVendorRest())
        }
        // The cursor is closed only after every row has been added.
        cursor.close()
    }
}
