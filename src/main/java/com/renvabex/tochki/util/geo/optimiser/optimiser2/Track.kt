/*
 * Wraps a mutable list of TrackItems, where each item ends at its time and covers duration before
 * it. The track's span, size and a readable period string are all derived from the first and last
 * items. addFirstPointIfRequired changes the list in place but leaves timeStart unchanged.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.RTime.flexDt
import com.renvabex.tochki.util.RTime.periodFlexTo

class Track (val list: MutableList<TrackItem> =  mutableListOf()) {

    /**
     * An empty track reports 0, and otherwise the start is the first item's end minus its
     * duration.
     */
    val timeStart:  Long        get() = if (list.isEmpty()) 0L else (list.first().time   - list.first().duration)
    val timeEnd:    Long        get() = if (list.isEmpty()) 0L else (list.last().time)
    val size:       Int         get() = list.size

    fun addFirstPointIfRequired() {
        // Prepends a zero-duration copy at the first item's start, so 5000 with duration 600 adds
        // a point at 4600. It does nothing when the list is empty or already starts at zero
        // duration.
        if (list.isNotEmpty() && list.first().duration != 0L) {
            val newFirst: TrackItem = list.first().let {
                it.copy(
                    time            = it.time - it.duration,
                    numberOfPoints  = 0,
                    duration        = 0L,
                )
            }
            list.add(0, newFirst)
        }
    }

    val isEmpty get() = list.isEmpty()
    val isNotEmpty get() = list.isNotEmpty()

    fun periodStr(): String = when {
            list.isEmpty() -> "---"
            else -> {
                val firstItem = list.first()
                // A non-zero duration on an end item is shown in parentheses: for the first item
                // its end time, for the last item its start time.
                val first = if (firstItem.duration == 0L) ""
                else "(${firstItem.time.flexDt})"
                val lastItem = list.last()
                val last = if (lastItem.duration == 0L) ""
                else "(${(lastItem.time - lastItem.duration).flexDt})"
                first +
                    (timeStart periodFlexTo timeEnd) +
                last
            }
        }

}
