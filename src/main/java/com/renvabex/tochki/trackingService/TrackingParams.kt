package com.renvabex.tochki.trackingService

/**
 * receivingInterval is handed to the platform as milliseconds. The fields are mutable, but
 * GoogleLocationProvider copies them into its request only when the request is built.
 */
data class TrackingParams(
    var receivingInterval: Long,
    var sendingInterval: Long,
)
