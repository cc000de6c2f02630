/*
 * Immutable vendor record with a location, an optional area radius and contact details, Long
 * fields such as archive, changed and syncError, and optional category, format and state ids.
 */
package com.renvabex.tochki.data

import java.util.UUID

data class VendorDB (
    val id: UUID,
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val areaRadius: Double?,
    val phone: String?,
    val comments: String?,
    val lead: Long,
    val contacts: String?,
    val archive: Long,
    val changed: Long,
    val syncError: Long,
    val distributorCode: Long,
    val imageDefaultId: UUID?,
    val enCategory: UUID?,
    val enFormat: UUID?,
    val enState: UUID?,
    val timeSaveDebug: String?
) {

}
