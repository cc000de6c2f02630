/*
 * Pairs a visit plan interval with a task id and that task's time.
 */
package com.renvabex.tochki.entities.routes.vplan

import com.renvabex.tochki.util.TimeX
import java.util.UUID

data class VPTasksTimes(val plan:VisitPlanInterval, val vpTaskId: UUID, val vpTime: TimeX)
