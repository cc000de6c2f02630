/*
 * Mutable marker data: a position, optional name, time text, symbol and circle flag.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.geo.LatLon

data class Marker (
    var latLon: LatLon,
    var name: String = "",
    var isCircle: Boolean = false,
    var time: String = "",
    var symbol: String = "",
)
