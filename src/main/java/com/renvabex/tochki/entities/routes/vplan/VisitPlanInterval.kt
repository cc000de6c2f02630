/*
 * A visit plan id with a since–till range and a days count.
 */
package com.renvabex.tochki.entities.routes.vplan

import com.renvabex.tochki.util.TimeX
import java.util.UUID

data class VisitPlanInterval(val id: UUID, val since: TimeX, val till: TimeX, val days: Int)
