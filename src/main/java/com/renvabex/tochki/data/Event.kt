/*
 * Value record holding an event name and value for a vendor at a float checkin.
 */
package com.renvabex.tochki.data

import java.util.UUID

data class Event(
        val vendorId: UUID,
        val checkin: Float,
        val eventName: String,
        val eventValue: String
) {

}
