/*
 * Holds one task row; a null vpTaskTime makes VpTaskTimeUpdater skip the row.
 */
package com.renvabex.tochki.entities.routes.vplan

import com.renvabex.tochki.util.TimeX
import java.util.UUID

data class TaskVPData(
    val id: UUID,
    val time: TimeX,
    val vpTaskId: UUID,
    var vpTaskTime: TimeX? = null,
    val debugVpTaskTime: TimeX,
    val eventTime: TimeX?
)
