/*
 * Null-tolerant LatLon checks, distance and bearing math, coordinate-string parsing,
 * meter-to-degree offsets, and small osmdroid and Android location helpers. Distances use either
 * Location.distanceBetween or a flat approximation on a 6371 km sphere. Bearings are whole degrees
 * that deltaDirection compares and arrow maps to glyphs. The functions share no state.
 */
package com.renvabex.tochki.util.geo

import android.location.Location
import android.os.Build
import org.osmdroid.api.IGeoPoint
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

fun LatLon?.isNullOrEmpty(): Boolean {
    return this == null || this.isEmpty()
}

fun LatLon?.isValid(): Boolean {
    return (this != null && this.isNotEmpty())
}

/**
 * Yields (0, false) when either point is null or empty; otherwise the distance truncated to Int,
 * and whether the untruncated value is within radius, inclusive.
 */
fun LatLon?.distanceAndCheckRadius(
    other: LatLon?,
    radius: Double
): Pair<Int, Boolean> {
    val from = this
    if (from == null || other == null || from.isEmpty() || other.isEmpty()) {
        return Pair(0, false)
    }

    val dist = from.distanceTo(other)
    return Pair(dist.toInt(), (dist <= radius))
}


/**
 * Clears the in-memory tiles first, then purges the stored tiles of the current tile source and
 * returns purgeCache's result.
 */
fun MapView.clearCache(): Boolean {
    this.tileProvider.clearTileCache()
    return SqlTileWriter().purgeCache(this.tileProvider.tileSource.name())
}

fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // distanceBetween writes the distance into index 0, and into index 1 the initial bearing when
    // the array has room for it; only index 0 is read.
    val currentDistance = FloatArray(2)
    Location.distanceBetween(lat1, lon1, lat2, lon2, currentDistance)
    return currentDistance[0].toDouble()
}

/**
 * Equirectangular approximation using the first latitude's cosine; one degree of latitude
 * difference gives PI/180 * 6371000, about 111195 m.
 */
fun distanceInMetersFast(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val x = (PI * (lat1 - lat2)) / 180
    val y = (PI * (lon1 - lon2)) / 180 * cos(PI * lat1 / 180)
    val r = 6371000.0
    return sqrt(x * x + y * y) * r
}

/**
 * Rhumb-line bearing in degrees 0..359, using the Mercator-stretched latitude difference dPhi.
 * From (0,0) to (0,1), dPhi is 0 and dLon is positive, so atan2 gives PI/2 and the result is 90.
 */
fun bearing(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Int {
    val lat1 = (PI * fromLat) / 180
    val lat2 = (PI * toLat) / 180
    var dLon = (PI * toLon) / 180 - (PI * fromLon) / 180
    // Wraps across the 180th meridian, so going from 179 to -179 becomes +2 degrees instead of
    // -358.
    if (abs(dLon) > PI) {
        dLon = if (dLon > 0) {
            dLon - 2 * PI
        } else {
            dLon + 2 * PI
        }
    }
    val dPhi = ln(tan(lat2 / 2 + PI / 4) / tan(lat1 / 2 + PI / 4))
    return ((atan2(dLon, dPhi) * 180 / PI).toInt() + 360) % 360
}

/**
 * Smallest angle between two headings: 350 and 10 give c = 340, so 20 is returned.
 */
fun deltaDirection(angle1: Int, angle2: Int): Int {
    val c = abs(angle1 - angle2)

    return if (c > 180) {
        360 - c
    } else {
        c
    }
}

/**
 * ", " becomes ";" before other commas become decimal dots. So "55,75:37,61" turns into
 * "55.75:37.61", the ";" split gives one part, and the ":" split is used. With limit = 3, extra
 * separators yield three parts, which are rejected.
 */
fun String.getCoordinates(): LatLon? {
    val coordsArray =
        this.replace(", ", ";").replace(",", ".")
            .let { normalized ->
                normalized.split(";", limit = 3).takeIf { it.size == 2 }
                    ?: normalized.split(":", limit = 3)
            }
            .takeIf { it.size == 2 }
            ?: return null
    val lat = coordsArray[0].toDoubleOrNull()
    val lon = coordsArray[1].toDoubleOrNull()

    return if (lat != null && lon != null) LatLon(lat, lon) else null
}

/**
 * Eight 45-degree sectors centred on 0, 45, ... 315; 360 still falls in the first sector, and
 * negative or larger angles give "?".
 */
fun arrow(angle: Int): String {
    return if ((angle >= 0 && angle < 23) || (338 <= angle && angle < 361)) {
        "\uD83E\uDC61"
    } else if (23 <= angle && angle < 68) {
        "\uD83E\uDC65"
    } else if (68 <= angle && angle < 113) {
        "\uD83E\uDC62"
    } else if (113 <= angle && angle < 158) {
        "\uD83E\uDC66"
    } else if (158 <= angle && angle < 203) {
        "\uD83E\uDC63"
    } else if (203 <= angle && angle < 248) {
        "\uD83E\uDC67"
    } else if (248 <= angle && angle < 293) {
        "\uD83E\uDC60"
    } else if (293 <= angle && angle < 338) {
        "\uD83E\uDC64"
    } else {
        return "?"
    }

}

fun distanceBetweenGeoPointsInMetersFast(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val x = (PI * (lat1 - lat2)) / 180
    val y = (PI * (lon1 - lon2)) / 180 * cos(PI * lat1 / 180F)
    val r = 6371000.0
    return sqrt(x * x + y * y) * r
}

fun distanceBetweenGeoPointsInMetersFast(
    point1: LatLon,
    point2: LatLon
): Double {
    val x = (PI * (point1.lat - point2.lat)) / 180
    val y = (PI * (point1.lon - point2.lon)) / 180 * cos(PI * point1.lat / 180)
    val r = 6371000.0
    return sqrt(x * x + y * y) * r
}

/**
 * Null when either point is missing or has a latitude of exactly 0.0.
 */
fun distanceBetweenGeoPointsInMetersFastNullable(
    point1: LatLon?,
    point2: LatLon?
): Double? {

    return if (point1 != null && point2 != null && point1.lat != 0.0 && point2.lat != 0.0) {
        distanceBetweenGeoPointsInMetersFast(point1, point2)
    } else {
        null
    }
}

/**
 * Degrees of longitude spanned by distance meters at latitude lat; 500 m at latitude 60 gives 500
 * / (0.5 * 111195), about 0.009.
 */
fun getDeltaLon(
    distance: Double,
    lat: Double
): Double {
    // 111195 m per degree of longitude at the equator
    return distance / (cos(PI * lat / 180) * 111195.0)
}

fun getDeltaLat(
    distance: Double
): Double {
    // 110574 m per degree of latitude
    return distance / 110574.0
}

/**
 * Degrees of latitude gained by moving distance meters due north on a sphere, from the
 * destination-latitude formula with a bearing of 0.
 */
fun getDeltaLatExactly(
    distance: Double,
    lat: Double
): Double {
    val R = 6371000.0 // Radius of the earth in m
    val latRad = PI * lat / 180 // Current lat point converted to radians
    val distanceRad = distance / R // Distance converted to radians
    var newLatPoint = (180 * ((asin(
        sin(latRad) * cos(distanceRad) + cos(latRad) * sin(distanceRad)
    ) / PI)))

    return abs(lat - newLatPoint)
}

/**
 * Opens the info window first, then animates the map to the marker's position.
 */
fun Marker.onClickDefault(mapView: MapView) {
    this.showInfoWindow()
    mapView.controller.animateTo(this.position as IGeoPoint)
}

fun Location.isMockExt(): Boolean {
    // isMock exists from API 31; older versions fall back to isFromMockProvider.
    return if (Build.VERSION.SDK_INT >= 31) { this.isMock } else { this.isFromMockProvider }
}

/**
 * Headings below 180 gain 360, so 90 becomes 450; others stay unchanged.
 */
val Int.bearing360: Int
    get() = if (this < 180) { this + 360 } else { this }
