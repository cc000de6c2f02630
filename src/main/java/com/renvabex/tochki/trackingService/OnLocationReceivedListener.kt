package com.renvabex.tochki.trackingService

import com.renvabex.tochki.data.TrackItem

/**
 * Providers call this once per accepted fix. The TrackItem is built fresh for each call, with a
 * random UUID.
 */
interface OnLocationReceivedListener {
    fun onLocationReceived(trackItem: TrackItem)
}
