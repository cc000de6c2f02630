/*
 * Thins a track by folding slow stretches, short hops and long stays into averaged points, and by
 * dropping points at extreme speed. It returns the new list together with the longest run it
 * merged. Each item first either joins the open run or closes it. If no run is open afterwards,
 * the same item then decides, looking one item ahead, whether a new run starts. The list must not
 * be empty, because its first item always opens a run.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.util.Log
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.fr1
import com.renvabex.tochki.util.RTime.toRFCWithoutMillisFast

object FilterByAveraging {
    private const val LOG_TAG = "AveragedList"

    data class Result (
        val list : List<TrackItem>,
        val maxAvCount : Int,
    )

    fun apply(list: List<TrackItem>): Result {

        val filteredList = mutableListOf<TrackItem>()
        val acc = AvgPointAccumulator()
        acc.set(list[0])
        var iAccelerationOut : Int = -1

        for (i in 1..<list.size) {
            val item = list[i]

            // Items this fast are dropped. iAccelerationOut keeps the index just before the first
            // item of a dropped streak, because continue skips the reset at the end of the loop.
            if (item.mtrSpeed >= 50.0 * 3600) {
                if (iAccelerationOut == -1) iAccelerationOut = i - 1
                if (i < list.lastIndex) TrackItem.setMetrics(list, iAccelerationOut, i + 1)
                continue
            }

            if (acc.count != 0) {
                if (item.duration >= 60 * 1000L && item.mtrDistance <= 10f) {
                    acc.update(item)
                } else if (item.mtrSpeed <= 3200.0 && item.mtrDistance <= 20f &&
                    item.mtrAcceleration <= 4.5
                ) {
                    acc.update(item)
                } else {
                    if (item.mtrAcceleration > 4.5 && item.mtrSpeed > 3200.0) {
                        Log.w(
                            LOG_TAG, item.time.toRFCWithoutMillisFast +
                                    " - break by acceleration = " + item.mtrAcceleration.fr1 +
                                    " speed: " + item.mtrSpeed.fr1
                        )
                    }
                    acc.addToList(filteredList)
                }
            }

            val itemNext = if (i == list.lastIndex) null else list[i + 1]
            if (acc.count == 0) {
                // A long stay opens a run only if the next item is also long and within 10 of it.
                // A fast item opens a run when the next item slows down close by.
                if (item.duration >= 60 * 1000L && itemNext != null && itemNext.duration >= 60 * 1000L && itemNext.mtrDistance <= 10f) {
                    acc.set(item)
                } else if (item.mtrSpeed > 3200.0 && itemNext != null &&
                    itemNext.mtrSpeed <= 3200.0 && itemNext.mtrDistance <= 10f
                ) {
                    acc.set(item)
                } else if (item.mtrSpeed <= 3200.0 && item.mtrDistance <= 20f && item.mtrAcceleration <= 4.5) {
                    acc.set(item)
                } else {
                    filteredList.add(item)
                }
            }

            iAccelerationOut = -1
        }
        if (acc.count != 0) acc.addToList(filteredList)
        /**
         * The metrics are recomputed on the shortened list, whose neighbours have changed.
         */
        TrackItem.setMetrics(filteredList)
        return Result(filteredList, acc.maxAvCount)
    }


}
