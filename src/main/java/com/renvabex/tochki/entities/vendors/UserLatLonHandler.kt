/*
 * Adapts a track-location callback to one that takes a LatLon: a received item becomes its
 * coordinates, and a missing item becomes null. Both paths show a debug toast before calling the
 * handler.
 */
package com.renvabex.tochki.entities.vendors

import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.toastErrDebug
import com.renvabex.tochki.util.toastOkDebug

internal class UserLatLonHandler(
    private val handler: (LatLon?) -> Unit
) : (TrackItem?, String?) -> Unit {

    override fun invoke(item: TrackItem?, error: String?) {
        if (item != null) {
            toastOkDebug("Vendor", "Coordinates received: [${item.lat}, ${item.lon}]")
            handler(LatLon(item.lat, item.lon))
        } else {
            toastErrDebug("Vendor", "Coordinates not received! Error: $error")
            // The error text only reaches the toast; the handler gets null with no reason.
            handler(null)
        }
    }
}
