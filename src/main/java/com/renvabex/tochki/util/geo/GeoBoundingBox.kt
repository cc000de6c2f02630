/*
 * Mutable lat/lon box that grows as points are added and can be expanded by meters. It converts
 * into an osmdroid BoundingBox padded by marker size in pixels. A field equal to 0.0 counts as
 * unset, so the first added point sets all four edges, and clear() returns the box to empty.
 */
package com.renvabex.tochki.util.geo

import android.view.View
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

data class GeoBoundingBox(
    var north: Double = 0.0,
    var east: Double = 0.0,
    var south: Double = 0.0,
    var west: Double = 0.0
) {
    /**
     * Each edge only moves outward, except that an edge still at 0.0 takes the new value
     * unconditionally.
     */
    fun add(lat: Double, lon: Double) {
        if (north == 0.0 || lat > north) {
            north = lat
        }
        if (south == 0.0 || lat < south) {
            south = lat
        }
        if (east == 0.0 || lon > east) {
            east = lon
        }
        if (west == 0.0 || lon < west) {
            west = lon
        }
    }

    fun isEmpty() = (north == 0.0 && east == 0.0 && south == 0.0 && west == 0.0)
    fun center() = LatLon((north + south) / 2, (west + east) / 2)
    /**
     * Also true for an empty box, whose edges are all 0.0.
     */
    fun containsOnlyOnePoint(): Boolean {
        if (north == south && east == west) {
            return true
        }
        return false
    }

    fun add(point: GeoPoint) {
        val lat = point.latitude
        val lon = point.longitude
        if (north == 0.0 || lat > north) {
            north = lat
        }
        if (south == 0.0 || lat < south) {
            south = lat
        }
        if (east == 0.0 || lon > east) {
            east = lon
        }
        if (west == 0.0 || lon < west) {
            west = lon
        }
    }

    fun topLeft(): GeoPoint {
        return GeoPoint(north, west)
    }

    fun clear() {
        north = 0.0
        east = 0.0
        south = 0.0
        west = 0.0
    }

    /**
     * Each total is split between the two opposite sides, with longitude degrees taken at the
     * box's middle latitude. expand(1000, 1000) at latitude 60 moves each latitude edge by about
     * 0.0045 and each longitude edge by about 0.009.
     */
    fun expand(latMeters: Double, lonMeters: Double) {
        val deltaY = getDeltaLat(latMeters / 2)
        val deltaX = getDeltaLon(lonMeters / 2, (north + south) / 2)

        north += deltaY
        south -= deltaY
        east += deltaX
        west -= deltaX
    }

    /**
     * Averages the two horizontal edges, because a degree of longitude is shorter at the higher
     * latitude.
     */
    private fun widthInMeters(): Double {
        val northWidth = distanceInMeters(north, east, north, west)
        val southWidth = distanceInMeters(south, east, south, west)
        return (northWidth + southWidth) / 2
    }

    private fun heightInMeters(): Double {
        val eastHeight = distanceInMeters(north, east, south, east)
        val westHeight = distanceInMeters(north, west, south, west)
        return (eastHeight + westHeight) / 2
    }

    fun toOSMBoundingBoxPaddedForMarker(
        mapView: View,
        markerWidthPx: Int,
        markerHeightPx: Int,
        bottomPaddingPx: Int = 0
    ): BoundingBox {
        val w = widthInMeters()
        val h = heightInMeters()

        // Scale comes from the larger box dimension divided by the view's matching pixel size.
        val meterPerPixel = if (w > h) w / mapView.width else h / mapView.height

        // Marker-width padding goes to longitude and marker-height padding to latitude.
        var (deltaY, deltaX) = Pair(markerWidthPx * meterPerPixel * 2, markerHeightPx * meterPerPixel * 2)

        // A box under 70 m across, such as a single point, is padded up to that size.
        var minSizeMeters = 70.0
        if (w + deltaY < minSizeMeters) deltaY = minSizeMeters - w  // hack for one point
        if (h + deltaX < minSizeMeters) deltaX = minSizeMeters - h  // hack for one point

        val halfLonDeltaTop = getDeltaLon(deltaY, north)
        val halfLonDeltaBot = getDeltaLon(deltaY, south)
        val halfLon = (halfLonDeltaTop + halfLonDeltaBot) / 2

        // North gets the full latitude padding; south gets only half of it plus the bottom padding
        // converted from pixels.
        val padBottom = getDeltaLat(bottomPaddingPx * meterPerPixel)

        return BoundingBox(
            north + getDeltaLat(deltaX),
            east + halfLon,
            south - getDeltaLat(deltaX) / 2 - padBottom,
            west - halfLon
        )

    }
}
