/*
 * Maps location provider names to the integer source codes stored in TrackItem. getByProvider
 * needs an exact name match and returns UNDEFINED_PROVIDER, code 0, for unknown names, so "gps"
 * gives 1 and "gnss" gives 0.
 */
package com.renvabex.tochki.trackingService.locationProviders

import android.location.LocationManager

enum class LocationSource(var _source: Int, var provider: String) {
    UNDEFINED_PROVIDER(0, "undefined"),
    GPS_PROVIDER(1, LocationManager.GPS_PROVIDER), // GPS_PROVIDER - Навигация, nmea
    NETWORK_PROVIDER(2, LocationManager.NETWORK_PROVIDER), // NETWORK_PROVIDER - Сети
    PASSIVE_PROVIDER(3, LocationManager.PASSIVE_PROVIDER),
    MOCK_PROVIDER(4, "fake"),
    POSSIBLE_MOCK_PROVIDER(5, "possible_fake"),
    FUSED_PROVIDER(6, "fused"),
    NMEA_PROVIDER(7, "nmea"),
    DISABLING_PROVIDER(-1, "disabling"),
    ENABLING_PROVIDER(-2, "enabling");

    open fun get() = _source
    companion object {
        fun getByProvider(provider: String): LocationSource = values().find { it.provider == provider } ?: UNDEFINED_PROVIDER
    }
}
