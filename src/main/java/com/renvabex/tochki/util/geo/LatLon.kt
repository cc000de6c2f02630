/*
 * Latitude/longitude value where zero means no coordinate. It provides formatting, GeoPoint and
 * distance helpers, and factories from strings, track items, the last known location or the device
 * locale.
 */
package com.renvabex.tochki.util.geo

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.round6
import java.util.Locale
import org.osmdroid.util.GeoPoint

data class LatLon(val lat: Double, val lon: Double) {
    /**
     * A point counts as empty if either value is zero, while toStringView shows the no-coordinates
     * text only when both are zero: LatLon(0.0, 37.6) is empty yet prints its numbers.
     */
    fun isEmpty() = lat == 0.0 || lon == 0.0
    fun isNotEmpty() = isEmpty().not()

    val asJS: String get() = "[${lat.fr6},${lon.fr6}]"
    fun toStringView(): String {
        return if (lat == 0.0 && lon == 0.0)
            // Uses the literal "null" when no application context is available.
            MainApplication.contextNullable?.getString(R.string.no_coordinates)
                ?: "null"
        else
            "${lat.round6}, ${lon.round6}"
    }

    val toGeoPoint: GeoPoint get() = GeoPoint(lat, lon)
    fun distanceTo(other: LatLon) =
        distanceInMeters(this.lat, this.lon, other.lat, other.lon)

    fun distanceToFast(other: LatLon) =
        distanceInMetersFast(this.lat, this.lon, other.lat, other.lon)

    companion object {
        val empty: LatLon get() = LatLon(0.0, 0.0)

        fun getNullable(lat: Double?, lon: Double?) =
            if (lat !== null && lat != 0.0 && lon !== null && lon != 0.0) LatLon(lat, lon)
            else null

        fun fromString(str: String): LatLon {
            // Only the first and last parts are read. A string without a comma gives one part used
            // for both values, so "55.7" becomes LatLon(55.7, 55.7). Unparsable parts become 0.0.
            val coordinates = str.split(",")
            val latitude = coordinates.first().trim().toDoubleOrNull() ?: 0.0
            val longitude = coordinates.last().trim().toDoubleOrNull() ?: 0.0
            return LatLon(latitude, longitude)
        }

        fun fromTrackItem(trackItem: TrackItem?) = if (trackItem != null) LatLon(trackItem.lat, trackItem.lon) else null

        fun round6(lat: Double, lon: Double) = LatLon(lat.round6, lon.round6)

        // Tries EventHandler.getActualCoordinatesBackTime first, then the last stored raw track
        // point, then defaultForLocale.
        val lastActual: LatLon get() {
            return EventHandler.getActualCoordinatesBackTime()
                ?.let { LatLon(it.lat, it.lon) }
                ?: RawTrack.dbGetLastLatLon()
                ?: defaultForLocale
        }

        val defaultForLocale: LatLon get() {
            val languageRegion = Locale.getDefault().country
            // Keeps the text after any underscore and takes its first two letters. A country "KZ"
            // picks Astana, and any unlisted or empty region picks Moscow.
            val region = languageRegion.split("_").last().uppercase()
            return when(region.take(2)) {
                "AM" -> "40.177628,44.512555" // Yerevan
                "AZ" -> "40.369546,49.835073" // Baku
                "KZ" -> "51.128201,71.430429" // Astana
                "MN" -> "47.918617,106.917648" // Ulan Bator
                else -> "55.754126,37.620710" // Moscow
            }.toLatLon()
        }

        fun String.toLatLon() = LatLon.fromString(this)
    }
}
