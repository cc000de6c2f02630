/*
 * Keeps a database table of vendors waiting to be geocoded and handles one vendor per run. add
 * inserts a vendor with result 0 (pending). processQueue sends one pending vendor's address to
 * RGeocoder and records result 1 (no usable address or empty coordinates) or 2 (coordinates
 * saved). It also publishes the geocoder's answer in v.vendorLatLon. After a non-null answer it
 * schedules itself again while pending rows remain.
 */
package com.renvabex.tochki.util.geo

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID
import kotlinx.coroutines.Job

object GeocoderQueue {
    const val LOG_TAG = "GeocoderQueue"

    val v = Visors()
    private var mVendorLatLon by v.vendorLatLon

    // Check if 'vendorId' already in queue. If not, add it with result 0.
    // Return false if already in queue and true if just added.
    fun add(vendorId: UUID): Boolean {
        // useSelectDef falls back to false when no row matches, and the lambda returns true when a
        // row exists, so cursor is only an existence flag covering rows of any result.
        val cursor = RDatabase.getInstance(MainApplication.context).useSelectDef(
            false,
            "SELECT rowid FROM VendorGeoRequestQueue WHERE id=${vendorId.toSQLiteString()}"
        ) { true }
        if (cursor) {
            return false
        } else {
            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("INSERT OR REPLACE INTO VendorGeoRequestQueue (id, result) VALUES (${vendorId.toSQLiteString()}, 0)")
            }
            return true
        }
    }

    private var mProcessQueue: Job? = null
    fun processQueue() {
        // Reads a row with result 0. A null result means no pending row, and the run ends.
        val uuid = RDatabase.getInstance(MainApplication.context).useSelect(
            "SELECT id FROM VendorGeoRequestQueue WHERE result = 0"
        ) {
            val idBlob = it.getBlob(0)
            if (idBlob != null && idBlob.size == 16) UUIDx.fromBytes(idBlob) else UUID(0L, 0L)
        }
        if (uuid == null) return
        val vendor = Vendor.dbGet(uuid)
        val address = vendor?.address
        if (address.isNullOrEmpty()) {
            // A missing vendor or blank address is marked 1 without publishing anything, so this
            // row is not picked again.
            saveResultToQueue(uuid, 1)
            return
        }
        RGeocoder.getLatLonFromAddress(MainApplication.context, address) { latLon, _ ->
            if (latLon == null) {
                // A null answer leaves the row at 0 and skips the rescheduling below, so the
                // vendor stays pending until processQueue is called again.
                mVendorLatLon = VendorLatLon(uuid, null)
            } else if (latLon.isEmpty()) {
                saveResultToQueue(uuid, 1)
                mVendorLatLon = VendorLatLon(uuid, latLon)
            } else {
                Vendor.dbSaveLatLon(uuid, latLon, "processQueue")
                saveResultToQueue(uuid, 2)
                Event.dbUpdateCheckinForVendor(uuid)
                Log.d(LOG_TAG, "Updated checkin for vendor: $uuid")
                mVendorLatLon = VendorLatLon(uuid, latLon)
            }
            // Example: a vendor geocoded to 40.17, 44.51 gets its coordinates saved, result 2 and
            // its check-in updated. If another row still has result 0 and no job is active,
            // processQueue runs again after 500 ms.
            if (latLon != null) {
                if (mProcessQueue == null || !mProcessQueue!!.isActive) {
                    val queueIsEmpty = RDatabase.getInstance(MainApplication.context).useSelect(
                        "SELECT rowid FROM VendorGeoRequestQueue WHERE result = 0"
                    ) { true } != true
                    mProcessQueue = if (queueIsEmpty) {
                        mProcessQueue?.cancel()
                        null
                    } else {
                        runDelayedInBackground(500) { processQueue() }
                    }
                }
            }
        }
    }

    private fun saveResultToQueue(uuid: UUID, result: Int) {
        RDatabase.getInstance(MainApplication.context).transaction {
                    execSQL("UPDATE VendorGeoRequestQueue SET result = $result WHERE id = ${uuid.toSQLiteString()}")
                }

    }

    data class VendorLatLon(
        val vendorId: UUID,
        val latLon: LatLon?
    )

    data class Visors(
        val vendorLatLon: Visor<VendorLatLon?> = Visor(null)
    )
}
