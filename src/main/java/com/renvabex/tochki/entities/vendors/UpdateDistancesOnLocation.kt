/*
 * Given a user location, it starts recalculating vendor distances and routes progress to the
 * handler. With no location, it sends event "no_user_latlon" with -1.
 */
package com.renvabex.tochki.entities.vendors

import com.renvabex.tochki.util.geo.LatLon

class UpdateDistancesOnLocation(
    private val handler: (event: String, data: Int) -> Unit
) : (LatLon?) -> Unit {

    override fun invoke(userLatLon: LatLon?) {
        if (userLatLon == null) {
            handler("no_user_latlon", -1)
        } else {
            Vendor.updateDistances(userLatLon, ProgressReporter(handler))
        }
    }

}
