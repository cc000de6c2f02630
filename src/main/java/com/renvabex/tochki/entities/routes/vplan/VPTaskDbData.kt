package com.renvabex.tochki.entities.routes.vplan

import java.util.UUID

/**
 * Task row of a visit plan as read from the database.
 */

data class VPTaskDbData (val planId :UUID, val vendorId : UUID,
                         val comments : String, val timeShift : Long )
