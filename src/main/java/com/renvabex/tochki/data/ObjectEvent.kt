package com.renvabex.tochki.data

import com.renvabex.tochki.util.TimeX
import java.util.UUID

/**
 * A business object event.
 */
data class ObjectEvent(

        var id: UUID,
        var created: TimeX,
        var duration: Long,
        var lon: Double?,
        var lat: Double?,

        var vendorId: UUID,
        var vendorName: String,
        var vendorAddress: String,

        var vendorLat: Double?,
        var vendorLon: Double?,

        var checkin: Double,
        var distance: Double?,

        var objectId: UUID,
        var objectType: String,

        var eventName: String,
        var eventValue: String,

        var vendorIdPrefix: Long

)
