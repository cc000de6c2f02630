/*
 * Immutable rectangle between south-west and north-east corners in degrees, built from track
 * points or an osmdroid BoundingBox, with an inclusive containment test.
 */
package com.renvabex.tochki.util.geo

import com.renvabex.tochki.util.geo.optimiser.optimiser2.TrackItem
import org.osmdroid.util.BoundingBox

data class GeoRect(
    val latMinSW: Double,
    val lonMinSW: Double,
    val latMaxNE: Double,
    val lonMaxNE: Double
) {

    /**
     * Both bounds are inclusive, so points lying on an edge count as inside.
     */
    fun contains(lat: Double, lon: Double): Boolean {
        if (lat <= latMaxNE && lat >= latMinSW) {
            if (lon <= lonMaxNE && lon >= lonMinSW) {
                return true
            }
        }
        return false
    }

    companion object {

        /**
         * Returns null for an empty list. Otherwise it builds the tightest box around all points,
         * with latitude tracked as X and longitude as Y, then grows it by 0.0005 degrees on every
         * side.
         */
        fun get(list: List<TrackItem>): GeoRect? {
            if (!list.isEmpty()) {
                val firstNode = list.first()
                var minX: Double = firstNode.lat
                var minY: Double = firstNode.lon
                var maxX: Double = firstNode.lat
                var maxY: Double = firstNode.lon
                for (node in list) {
                    if (node.lat < minX) {
                        minX = node.lat
                    }
                    if (node.lon < minY) {
                        minY = node.lon
                    }
                    if (node.lat > maxX) {
                        maxX = node.lat
                    }
                    if (node.lon > maxY) {
                        maxY = node.lon
                    }
                }

                val deltaGeo: Double = 0.0005
                return GeoRect(minX - deltaGeo, minY - deltaGeo, maxX + deltaGeo, maxY + deltaGeo)
            }

            return null
        }

        /**
         * Maps osmdroid's south, west, north and east onto the south-west and north-east fields.
         */
        fun from(box: BoundingBox): GeoRect {
            return GeoRect(
                box.latSouth,
                box.lonWest,
                box.latNorth,
                box.lonEast
            )
        }
    }
}
