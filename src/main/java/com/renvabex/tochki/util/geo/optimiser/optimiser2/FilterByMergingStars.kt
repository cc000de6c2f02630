/*
 * Finds stretches where the track stays near one spot for at least two minutes while its heading
 * keeps changing, and collapses each one into a single averaged point. It then merges neighbouring
 * averaged points that stay in the same place. getStarsRanges uses getStarRange to scan greedily
 * for non-overlapping index ranges. apply averages the items inside each range with
 * AvgPointAccumulator and copies the rest. mergeIdlePoints then makes a second pass over that
 * result.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.geo.distanceInMetersFast

object FilterByMergingStars {

    private fun getStarRange(list: List<TrackItem>, iStart: Int): IntRange? {
        if (list[iStart].duration < 30000L) return null

        var sumDuration = list[iStart].duration
        var iEnd = iStart
        var nTrustedPoint = 0
        var nTimePoint = 0
        // The range grows while each hop is under 80. It stops at a fourth point in a row whose
        // deltaDirection is 30 or less, or at a thirteenth zero-duration point in a row. Only
        // points that have a duration move iEnd.
        for (i in iStart+1..list.lastIndex) {
            val item = list[i]
            if (item.mtrDistance >= 80) break

            if (i > 1 && item.deltaDirection(list[i - 1], list[i-2])  > 30) {
                nTrustedPoint = 0
            } else {
                nTrustedPoint++
                if (nTrustedPoint > 3) break
            }

            if (item.duration == 0L) {
                nTimePoint++
                if (nTimePoint > 12) break
            } else {
                sumDuration += item.duration
                iEnd = i
                nTimePoint = 0
            }
        }
         // A star lasts at least two minutes
        if (sumDuration < 2 * 60 * 1000L) return null
        if (iStart == iEnd)  return null

        if (iStart <= iEnd) {
            // drop short trailing points
            var endTail = iEnd
            // Trailing points of 5 s or less are cut off. iStart itself is never removed, because
            // its duration is at least 30 s.
            for (i in iEnd downTo iStart) {
                if (list[i].duration > 5 * 1000L) break
                sumDuration -= list[i].duration
                endTail--
                if (i==iStart) break
            }
            iEnd = endTail
        }
        val len = iEnd - iStart + 1
        if (len == 1) return null
        if (sumDuration < 2 * 60 * 1000L) return null

        // check for geographical gathering point
        var maxDistance = 0.0
        // maxDistance covers only the interior points. A two-point range therefore gets 0 and is
        // rejected unless its two ends coincide.
        for (i in iStart+1..<iEnd) {
            val dist = list[iStart].distance(list[i])
            if (dist > maxDistance) maxDistance = dist
        }
        val accuracy: Double = when {
            sumDuration >= 60*60*1000L -> 0.1 // 1 hour or more
            sumDuration >=7*60*1000L -> 0.5 // 7 min or more
            sumDuration >=4*60*1000L -> 1.0 // 4 min or more
            else -> 2.0
        }

        // Longer stars allow the end to lie farther from the start. At 5 min the end may be no
        // farther than the farthest interior point; at 1 h it may be up to ten times as far.
        if (list[iStart].distance(list[iEnd]) > maxDistance / accuracy) return null

        var avrLat = 0.0
        var avrLon = 0.0
        if (iStart <= iEnd) for (i in iStart..iEnd) {
            avrLat += list[i].lat
            avrLon += list[i].lon
        }
        avrLat /= len; avrLon /= len

        if (iStart <= iEnd) for (i in iStart..iEnd) {
            // Every point must lie within 60 of the plain, unweighted mean of the range.
            if (distanceInMetersFast(avrLat, avrLon, list[i].lat, list[i].lon) > 60.0) return null
        }

        return iStart..iEnd
    }
    private fun getStarsRanges(list: List<TrackItem>): MutableList<IntRange> {
        val res = mutableListOf<IntRange>()
        var iWish = -1
        for (i in list.indices) {
            // Ranges never overlap: once a star is found, the scan resumes after its last index.
            if (i <= iWish) continue
            val starRange = getStarRange(list, i)
            if (starRange != null) {
                res.add(starRange)
                iWish = starRange.last
            }
        }
        return res
    }

    fun apply(list: List<TrackItem>): List<TrackItem> {
        val starsRanges = getStarsRanges(list)
        var iStarRange = 0
        var starRange = starsRanges.getOrNull(iStarRange)

        val filteredList = mutableListOf<TrackItem>()
        val acc = AvgPointAccumulator()

        for (i in list.indices) {
            val item = list[i]
            if (starRange == null || i < starRange.first) {
                filteredList.add(item)
            } else {
                // The first item past a range flushes that range. If the next range starts right
                // there, the item opens it; otherwise items are copied until that range's first
                // index.
                if (i > starRange.last) {
                    if (acc.count != 0) acc.addToList(filteredList)
                    starRange = starsRanges.getOrNull(++iStarRange)
                    if (starRange?.contains(i) == true) {
                        acc.set(item)
                    } else {
                        filteredList.add(item)
                    }
                } else {
                    if (acc.count == 0) acc.set(item) else acc.update(item)
                }
            }
        }
        if (acc.count != 0) acc.addToList(filteredList)
        TrackItem.setMetrics(filteredList)
        return mergeIdlePoints(filteredList)
    }

    private fun mergeIdlePoints(list: List<TrackItem>) : List<TrackItem> {
        val idleFilteredList = mutableListOf<TrackItem>()
        val acc = AvgPointAccumulator()
        for (i in 0..list.lastIndex) {
            val item = list[i]

            // Averaged points of up to 10 min join the open group when they lie within 15 of it,
            // or open a group when the next item is a stay of over 10 min within 15.
            if ( item.numberOfPoints > 1
                && item.duration <= 10*60*1000L
                && (acc.count != 0 && item.mtrDistance <= 15f
                    || i < list.lastIndex
                        && list[i+1].duration > 10*60*1000L
                        && list[i+1].mtrDistance <= 15f)
            ) {
                // star point
                if (acc.count == 0) {
                    acc.set(item)
                } else {
                    // A point joins the open group if it is within 15 for stays up to 20 min, or
                    // within 30 for longer stays. Otherwise the group is written out and this
                    // point opens a new one.
                    if (item.mtrDistance <= 15f && item.duration <= 20*60*1000L ||
                        item.mtrDistance <= 30f && item.duration > 20*60*1000L) {
                        acc.update(item)
                    } else {
                        acc.addToList(idleFilteredList)
                        acc.set(item)
                    }
                }
            } else if (item.numberOfPoints > 1 && item.duration > 10*60*1000L ) {
                if (acc.count == 0) {
                    acc.set(item)
                } else {
                    if (item.mtrDistance <= 15f && item.duration <= 20*60*1000L ||
                        item.mtrDistance <= 30f && item.duration > 20*60*1000L) {
                        acc.update(item)
                    } else {
                        acc.addToList(idleFilteredList)
                        acc.set(item)
                    }
                }
            } else {
                if (acc.count != 0) acc.addToList(idleFilteredList)
                idleFilteredList.add(item)
            }
        }
        if (acc.count != 0) acc.addToList(idleFilteredList)
        // If nothing was merged, the sizes match and the input list is returned without
        // recomputing its metrics.
        if (list.size != idleFilteredList.size) {
            TrackItem.setMetrics(idleFilteredList)
            return idleFilteredList
        }
        return list
    }
}
