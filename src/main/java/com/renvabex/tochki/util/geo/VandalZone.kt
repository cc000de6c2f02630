/*
 * Keeps a local copy of circular zones in the GeoVandalZones table and refreshes it from a remote
 * server. getListIfRequired reads version.json and compares its version with the one stored under
 * system value 12. When the server's version is newer, no version is stored, or the call is
 * forced, netGetList downloads vzones.json and dbSave replaces the table and stores the new
 * version. A 404 on the version file clears the table and the stored version. Callers load zones
 * with dbGetList and pass them to contains, which checks whether the map's center lies inside any
 * zone.
 */
package com.renvabex.tochki.util.geo

import com.renvabex.tochki.net.ServerAddress
import android.os.SystemClock
import androidx.annotation.Keep
import com.google.gson.Gson
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.util.trailingSlash
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.max
import org.osmdroid.views.MapView

/**
 * Vandal zone: circle area given by center and radius (in meters).
 */
data class VandalZone (
    val lat: Double,
    val lon: Double,
    val radius: Double
) {

    object Net {

        private const val LOG_TAG = "VandalZoneNet"
        private const val VZONES_URL = "https://files.example/files/vzones/"

        /**
         * Uptime in milliseconds of the last check. It starts at 0, so a non-forced call made
         * within 15 minutes of device boot returns without fetching.
         */
        private var sLastNetCallTime: Long = 0L

        fun getListIfRequired(forced: Boolean) {
            // get current uptime in milliseconds
            val uptimeMs = SystemClock.uptimeMillis()

            // call only once per 15 min
            if (!forced && uptimeMs - sLastNetCallTime < 15 * 60 * 1000) return
            // The time is stamped before the request is made, so a failed request still blocks
            // non-forced retries for 900000 ms (15 * 60 * 1000).
            sLastNetCallTime = uptimeMs

            // get version; if version changed - get and save list
            val url = ServerAddress.of(VZONES_URL.trailingSlash + "version.json")
            // The callback receives either the file bytes or an error string. A parse failure
            // returns early and leaves the stored list untouched.
            AppUpdater.Rest.getFileContentFromAppServer(url) { fileArr, errStr ->
                if (fileArr != null) {
                    val dataStr = String(fileArr)
                    var jVers: VZonesVersion
                    try {
                        jVers = Gson().fromJson(dataStr, VZonesVersion::class.java)
                    } catch (e: Exception) {
                        Logs.e(LOG_TAG, "getListIfRequired(): Error of json-parsing string: "
                            + "'$dataStr'. Exception: $e")
                        return@getFileContentFromAppServer
                    }
                    val iVers = VandalZone.dbGetVersion()
                    // A null stored version means nothing was saved or it was cleared. For
                    // example, stored 3 and server 4 triggers a download, while stored 4 and
                    // server 4 skips it. The version read here is the one passed on to be saved.
                    if (forced || iVers == null || jVers.version > iVers) netGetList(jVers.version)

                } else if (errStr != null && errStr.contains("404") && !VandalZone.dbIsEmpty()) {
                    // clear list
                    VandalZone.dbClear()
                }
            }
        }

        private fun netGetList(version: Long) {
            val url = ServerAddress.of(VZONES_URL.trailingSlash + "vzones.json")
            AppUpdater.Rest.getFileContentFromAppServer(url) { fileArr, errStr ->
                if (fileArr != null) {
                    val dataStr = String(fileArr)
                    var jList: VZonesListJson
                    try {
                        jList = Gson().fromJson(dataStr, VZonesListJson::class.java)
                    } catch (e: Exception) {
                        Logs.e(LOG_TAG, "netGetList(): Error of json-parsing string: "
                            + "'${dataStr.max(256)}'. Exception: $e")
                        return@getFileContentFromAppServer
                    }
                    // Rows and version are written only after a successful parse, so a bad list
                    // keeps the old data and old version, and the next check tries again.
                    VandalZone.dbSave(jList.list, version)

                } else if (errStr != null) {
                    Logs.e(LOG_TAG, "netGetList(): error get list: $errStr")
                }
            }
        }

        @Keep
        data class VZonesVersion (
            var version: Long
        )

        @Keep
        data class VZonesListJson (
            var list: List<VZoneJson>
        )

        @Keep
        data class VZoneJson (
            var id: Long,
            var lat: Double,
            var lon: Double,
            var radius: Double,
            var name: String
        )

    } // object Net

    companion object {

        fun dbGetList(): List<VandalZone> {
            val result = ArrayList<VandalZone>()
            RDatabase.getInstance(MainApplication.context).use {
                // The column order must match the getDouble indices 0, 1 and 2 below.
                val cursor = rawQuery("SELECT lat, lon, radius FROM GeoVandalZones", null)
                while (cursor.moveToNext()) {
                    val zone = VandalZone(
                        lat =       cursor.getDouble(0),
                        lon =       cursor.getDouble(1),
                        radius =    cursor.getDouble(2))
                    result.add(zone)
                }
                cursor.close()
            }
            return result
        }

        fun dbGetNumber(): Int {
            val res = RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT count(*) FROM GeoVandalZones") { cursor ->
                cursor.getInt(0)
            }
            // Returns 0 when useSelect yields null.
            return res ?: 0
        }

        private fun dbClear() {
            val db = RDatabase.getInstance(MainApplication.context)
            // Removing the stored version makes dbGetVersion return null, so the next check
            // downloads any list the server offers.
            db.transaction {
                execSQL("DELETE FROM GeoVandalZones")
            }
            // 12: system value id of the vandal zones version
            SysValues.dbDelete(12)
        }

        fun dbIsEmpty(): Boolean {
            val db = RDatabase.getInstance(MainApplication.context)
            return db.isEmptyTable("GeoVandalZones")
        }

        fun dbSave(list: List<Net.VZoneJson>, version: Long) {
            val db = RDatabase.getInstance(MainApplication.context)
            db.transaction {
                // Deleting first, inside the same transaction, makes the new list replace the
                // table rather than merge into it. With INSERT OR REPLACE, a duplicate id within
                // the list keeps its last entry.
                execSQL("DELETE FROM GeoVandalZones")
                val sql = compileStatement("INSERT OR REPLACE"
                    + " INTO GeoVandalZones (id, lat, lon, radius, name)"
                    + " VALUES (?, ?, ?, ?, ?)")
                for (vz in list) {
                    sql.bindLong(  1, vz.id)
                    sql.bindDouble(2, vz.lat)
                    sql.bindDouble(3, vz.lon)
                    sql.bindDouble(4, vz.radius)
                    sql.bindString(5, vz.name)
                    sql.executeInsert()
                }
            }

            // The version is written after the transaction block, separately from the rows.
            SysValues.dbWriteLong(12, version)
        }

        fun contains(list: List<VandalZone>, mapView: MapView): Boolean {
            // Below zoom level 12 the result is always false.
            if (mapView.zoomLevelDouble < 12) return false
            if (list.isEmpty()) return false
            val bb = mapView.boundingBox
            // The map center is the midpoint of the bounding box. For example, north 55.8 and
            // south 55.6 give a latitude of 55.7.
            val gpMap = Pair((bb.latNorth + bb.latSouth) / 2.0, (bb.lonEast + bb.lonWest) / 2.0)

            for (vz in list) {
                val dist = distanceInMetersFast(vz.lat, vz.lon, gpMap.first, gpMap.second)
                // The comparison is strict, so a center exactly on a zone's edge counts as
                // outside.
                if (dist < vz.radius) return true
            }

            return false
        }

        fun dbGetVersion(): Long? {
            val version = SysValues.dbReadLong(12, -1L)
            // -1 is the read default. A stored value of -1 would also be reported as null.
            return if (version == -1L) null else version
        }

    } // companion object

} // data class VandalZone
