/*
 * Writes each VendorPhoto in the array into VendorsPhotos, running one parameterised statement per
 * photo. An empty array runs nothing.
 */
package com.renvabex.tochki.data

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.toByteArray

internal class InsertVendorPhotos(private val list: Array<VendorPhoto>) : (SQLiteDatabase) -> Unit {
    override fun invoke(t: SQLiteDatabase) {
        for (vp in list) {
            // INSERT OR REPLACE overwrites a row that clashes on a unique key. UUIDs go in as byte
            // arrays, and time is stored both raw and as RTime.getDtz text. changed and archive
            // always start at 0.
            t.execSQL("INSERT OR REPLACE INTO VendorsPhotos " +
                    "(vendorId, distributorCode, photoId, time, timeStr, isMain, fileName, changed, archive) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(vp.id.toByteArray(), vp.distributorCode, vp.photoId.toByteArray(),
                    vp.time, RTime.getDtz(vp.time), vp.isMain, vp.fileName, 0, 0))
        }
    }
}
