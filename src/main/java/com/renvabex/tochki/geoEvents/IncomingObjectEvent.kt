package com.renvabex.tochki.geoEvents

import java.util.UUID

data class IncomingObjectEvent(
    val eventType: Int,
    val vendorId: UUID,
    val vendorName: String?,
    val vendorAddress: String?,
    val vendorGeo: String?,
    val duration: Long,
    val objectId: UUID,
    val objectType: String,
    val eventName: String,
    val eventValue: String,
    val vendorIdPrefix: String?
)
