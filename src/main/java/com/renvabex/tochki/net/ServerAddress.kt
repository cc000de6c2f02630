package com.renvabex.tochki.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The one setting that points the app at a server on this machine. When the Java system property
 * `tochki.server` holds a base address such as "http://127.0.0.1:8080/", every server address the
 * code builds (main, control and auth APIs, app update files, vandal zones, geocoding) keeps its
 * path and query but takes that scheme, host and port. Unset or blank, the code's own addresses
 * stand.
 */
object ServerAddress {
    const val PROPERTY = "tochki.server"

    /** The local server's address, or null when the setting is not set. */
    val local: String? get() = System.getProperty(PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }

    /** url itself, or url on the local server when the setting is set. */
    fun of(url: String): String {
        val local = local?.toHttpUrlOrNull() ?: return url
        val remote = url.toHttpUrlOrNull() ?: return url
        return remote.newBuilder().scheme(local.scheme).host(local.host).port(local.port).build().toString()
    }
}
