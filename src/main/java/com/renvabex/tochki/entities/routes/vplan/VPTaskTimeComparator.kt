package com.renvabex.tochki.entities.routes.vplan

import java.util.Comparator

/**
 * Orders tasks by absolute time, earliest first; ids and comments are ignored.
 */
class VPTaskTimeComparator : Comparator<VPlan.VPTask> {
    override fun compare(o1: VPlan.VPTask, o2: VPlan.VPTask) = compareValues(o1.time.time, o2.time.time)
}
