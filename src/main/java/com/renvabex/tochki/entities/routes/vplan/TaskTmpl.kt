package com.renvabex.tochki.entities.routes.vplan

/**
 * Vendor Plan Header short info with one task.
 */
data class TaskTmpl(
    val plan: VPlan.VPlanHeader,
    val vpTask: VPlan.VPTask
)
