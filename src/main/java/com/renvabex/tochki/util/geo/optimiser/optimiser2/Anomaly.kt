/*
 * Keeps a local table of geographic anomaly points in sync with the server and snaps track points
 * onto them. netGetListIfRequired limits requests to one per hour of uptime unless a full fetch is
 * asked for. It hands the server list to dbSave, which compares the row count and a summed hash
 * against the table and then rewrites the table or skips the write. Both paths record the server's
 * last-modified value as JSON in SysValues. dbGetLastEditTimeForNetHeader reads that value back
 * for the next request, and dbGetList serves the stored points, optionally filtered by a
 * rectangle.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.bindStringOrNull
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.max
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.geo.GeoRect
import com.renvabex.tochki.util.log.Logs
import java.util.Date

/**
 * counter is a constructor property, so it takes part in equals and hashCode and changes on every
 * setForPoint call.
 */
data class Anomaly(val lat: Double, val lon: Double, val radius: Double, private var counter: Int = 0) {

    // Moves the point to the anomaly position, shifting each next point slightly so they don't coincide
    fun setForPoint(item: TrackItem) {
        // The offset grows with each call, e.g. the third call (counter 2) adds 2.2e-05 to both
        // lat and lon.
        item.lat = lat + counter * 1.1e-05
        item.lon = lon + counter * 1.1e-05
        counter++
    }

    companion object {
        private const val LOG_TAG = "Anomaly"

        fun dbGetList(geoRect: GeoRect?): MutableList<Anomaly> {
            val ret = mutableListOf<Anomaly>()
            // SQL filters only by latitude; the longitude bound is checked per row through
            // contains below.
            val whereSQL = geoRect?.let { "WHERE lat >= ${it.latMinSW} AND lat <= ${it.latMaxNE}" } ?: ""
            RDatabase.getInstance(MainApplication.context).use {
                val c = rawQuery("SELECT lat, lon, radius FROM GeoAnomalies $whereSQL", null)
                while (c.moveToNext()) {
                    val lat = c.getDouble(0)
                    val lon = c.getDouble(1)
                    // With a null geoRect the expression is null, which is not false, so every row
                    // is kept.
                    if (geoRect?.contains(lat, lon) != false)
                        ret.add(Anomaly(lat, lon, c.getDouble(2)))
                }
                c.close()
            }
            return ret
        }

        fun dbGetLastEditTime(): Long {
            return RDatabase.getInstance(MainApplication.context)
                .useSelect("SELECT created FROM GeoAnomalies ORDER BY created DESC LIMIT 1") {
                    it.getLong(0)
                } ?: 0
        }

        fun dbGetNumber(): Int {
            return RDatabase.getInstance(MainApplication.context)
                .useSelect("SELECT count(*) FROM GeoAnomalies") { it.getInt(0) } ?: 0
        }

        private fun dbClear() {
            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("DELETE FROM GeoAnomalies")
            }
        }

        data class Version(@SerializedName("lastModified")var lastModifiedOnServer: String?,
                           @SerializedName("updatedInLocalDB")var updated: String)
        fun dbGetVersion(): Version? {
            /**
             * A parse exception is logged with the string cut to 256 characters, and null is
             * returned.
             */
            val strVersion = SysValues.dbRead(11, "")
            var ret: Version? = null
            try {
                ret = Gson().fromJson(strVersion, Version::class.java)
            } catch (e : Exception) {
                Logs.e(LOG_TAG, "dbGetVersion(): Error of json-parsing string: '${strVersion.max(256)}'. Exception: $e")
            }
            return ret
        }

        private fun getHashFromJSON(jsonItems: List<RestControl.AnomalyJson>): String {
            var sumLat = 0.0
            var sumlon = 0.0
            var sumRadius = 0.0
            jsonItems.forEach { sumLat += it.lat; sumlon += it.lon; sumRadius += it.radius }
            // Sums of lat and lon go through fr6 while the radius sum is printed raw, e.g. two
            // items with lat 1.0 and 2.0 give size 2 and sumLat 3.0.
            return "${jsonItems.size},${sumLat.fr6},${sumlon.fr6},$sumRadius"
        }

        private fun dbGetHash(): String {
            // Reads every stored row, with no rectangle filter, so it matches the whole server
            // list.
            val dbItems = dbGetList(null)
            var sumLat = 0.0
            var sumlon = 0.0
            var sumRadius = 0.0
            dbItems.forEach { sumLat += it.lat; sumlon += it.lon; sumRadius += it.radius }
            return "${dbItems.size},${sumLat.fr6},${sumlon.fr6},$sumRadius"
        }

        fun dbSave(clearAll: Boolean, list: List<RestControl.AnomalyJson>, lastModified: String?) {
            var maxTimeOnServer: Long = 0L
            list.forEach { item ->
                val timeOnServer = item.updatedTimeStr?.let { RTime.getFromRFC3339(it) } ?: 0L
                if (timeOnServer > maxTimeOnServer) maxTimeOnServer = timeOnServer
                item.updatedTime = timeOnServer
            }
            // The shortcut applies only when clearAll is false; a full fetch always rewrites the
            // table.
            if (!clearAll && list.size == dbGetNumber() && dbGetHash() == getHashFromJSON(list)) {
                // Skip updating if the count and the hash are unchanged, but still store the server version
                if (lastModified != null) {
                    val version = Version(lastModified, RTime.getDtz(RTime.exact))
                    SysValues.dbWrite(11, Gson().toJson(version))
                }
                Logs.i(LOG_TAG, "dbSave: skip - no changes (size = ${list.size}, same hash)")
                return
            }
            // The delete runs in its own transaction before the insert transaction.
            dbClear()
            RDatabase.getInstance(MainApplication.context).transaction {
                val statement = compileStatement("INSERT OR REPLACE INTO GeoAnomalies (id, lat, lon, radius, name, created) VALUES (?, ?, ?, ?, ?, ?)")
                list.forEach {
                    // id, lat, lon, radius, name, created
                    statement.bindLong(1, it.id)
                    statement.bindDouble(2, it.lat)
                    statement.bindDouble(3, it.lon)
                    statement.bindDouble(4, it.radius)
                    statement.bindStringOrNull(5, it.name)
                    statement.bindLong(6, it.updatedTime)
                    statement.executeInsert()
                }
            }
            val version = Version(lastModified, RTime.getDtz(RTime.exact))
            SysValues.dbWrite(11, Gson().toJson(version))
            Logs.i(LOG_TAG, "dbSave(): saved new anomalies, size = ${list.size}, version = ${RTime.getDtz(maxTimeOnServer)}")
            // Called only after the table was actually rewritten, not on the skip path.
            SmoothedTrack.clearForLastNDays(0)
        }

        // Uptime of the last request to the server, used to limit request frequency
        private var sLastNetCallTime: Long = 0

        fun netGetListIfRequired(getAll: Boolean) {
            val uptimeTimestamp = SystemClock.uptimeMillis()
            // 3_600_000 ms is one hour. getAll bypasses the limit, and the timestamp is stored
            // before the call, so failed requests also count.
            if (!getAll && uptimeTimestamp - sLastNetCallTime < 3_600_000L) return // not allow repeat within an hour
            sLastNetCallTime = uptimeTimestamp
            Net.getAnomalies(getAll) { jsonList, lastModifiedOnServer, e ->
                jsonList?.let { dbSave(getAll, it, lastModifiedOnServer) }
                e?.let { Logs.e(LOG_TAG, "netGetListIfRequired: error: $it") }
            }
        }

        fun dbGetLastEditTimeForNetHeader(isForAll: Boolean = false): String {
            return if (isForAll) {
                // Full fetches always send the epoch time, formatted with " UTC" appended.
                RTime.sdfValueHTTPHeader.format(Date(0)) + " UTC"
            } else {
                // Uses the stored server value, or the epoch when no version is stored or its
                // lastModifiedOnServer is null.
                dbGetVersion()?.lastModifiedOnServer ?: (RTime.sdfValueHTTPHeader.format(Date(0)) + " UTC")
            }

        }
    }
}
