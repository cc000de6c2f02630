/*
 * Removes jitter around stationary spots ("anomalies") from a track by collapsing each visit into
 * one representative point. apply gathers anomalies from Anomaly.dbGetList over the track's
 * GeoRect plus long stops detected in the track itself, then runs applyOne once per anomaly, each
 * pass taking the previous pass's output. applyOne walks the track with findInternal to find
 * stretches inside the anomaly radius and uses nextIndexOfInternalPoint to decide whether the
 * excursions between them are real trips. Each merged span goes through addToTrack to
 * addAnomalyPathToTrack, which keeps the approach and departure points, replaces the rest with one
 * anomaly point and caps time gaps next to it at 15 s. Kept items have their time, duration and
 * numberOfPoints changed in place.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.geo.GeoRect
import com.renvabex.tochki.util.geo.distanceInMetersFast
import com.renvabex.tochki.util.log.Logs

object FilterByAnomalies {
    private const val LOG_TAG = "FBA" // FilterByAnomalies.kt

    /**
     * Cap on the gap between consecutive kept points around a collapsed anomaly; a longer gap is
     * shortened to exactly 15 s, and that point's count is moved onto the anomaly point.
     */
    private const val MAX_TIME_INTERVAL_IN_ANOMALY_MS = 15000L // 15 sec

    /**
     * Returns the input unchanged when GeoRect.get gives null or no anomalies exist. Otherwise
     * anomalies are applied in list order, so database anomalies, which are listed first, are
     * collapsed before track-derived ones.
     */
    fun apply(list: List<TrackItem>): List<TrackItem> {
        val anomaly_array = getAnomaliesMergedWithDB(list) ?: return list
        if (anomaly_array.isEmpty()) {
            return list
        }

        var listCurrent = list
        for (i in anomaly_array.indices) {
            val anomaly = anomaly_array[i]
            val lastSize = listCurrent.size
            listCurrent = applyOne(anomaly, listCurrent)
            // Only passes that dropped points are logged, and the period printed is always that of
            // the original track.
            if (listCurrent.size != lastSize) {
                val strTrack =
                    RTime.periodStrZ(list.first().time, list.last().time)
                Logs.i(
                    LOG_TAG,
                    "Found anomaly #$i: [${anomaly.lat.fr6}, ${anomaly.lon.fr6}], removed: ${lastSize - listCurrent.size}, size: ${listCurrent.size}/${lastSize}, track: $strTrack"
                )
            }
        }
        return listCurrent
    }

    /**
     * Walks the stretches inside the anomaly in order. fromPath is the first long stay of the
     * current merged span and toPath its latest long stay. Short stays stay as ordinary points and
     * are copied later by index range.
     */
    private fun applyOne(anomaly: Anomaly, list: List<TrackItem>): List<TrackItem> {
        val newList = ArrayList<TrackItem>()
        // Example: radius 90 m gives 90 / 30 * 60000 = 180000 ms (3 min); radius 30 m gives 60000,
        // which is raised to the 2-minute floor.
        val anomaliesPathDurationThreshold =
            (anomaly.radius / 30 * 60000).toLong().coerceAtLeast(2L * 60 * 1000) // 2 min

        // Заполняем newList началом трека до первого посещения в аномалии и ищем все сегменты fromPath, когда мы находимся в аномалии
        var fromPath: InternalPath? = null
        var toPath: InternalPath? = null
        // Highest input index already copied or consumed into newList. Every copy starts at
        // lastAddedIndex + 1, so it must advance after each write or points are duplicated.
        var lastAddedIndex = -1
        var fromIndex = 0
        while (true) {
            val path = findInternal(fromIndex, anomaly, list) ?: break
            // Short stretches are skipped without touching lastAddedIndex, so their points are
            // kept by a later copy.
            if (path.duration >= anomaliesPathDurationThreshold) {
                // запоминаем первую аномалию
                if (fromPath == null) {
                    fromPath = path
                }
                // A later long stay becomes a separate visit when it starts at least 60 s after
                // fromPath ended and at least twice the radius was travelled since fromIndex;
                // pathLengthBefore also includes the later stretch itself. On the first stay
                // fromPath equals path, so this branch is skipped.
                if (fromPath.firstIndex != path.firstIndex && list[path.firstIndex].time - list[fromPath.lastIndex].time >= 60 * 1000 && path.pathLengthBefore >= 2*anomaly.radius) {
                    // ручной разворот, запускаем обработку первого сегмента в аномалии, после записываем внутрянку и второй аномальный сегмент
                    lastAddedIndex = addToTrack(anomaly, newList, list, fromPath, null, lastAddedIndex)
                    // Passing fromPath.lastIndex makes addToTrack copy the points between the two
                    // stays before collapsing the second one.
                    lastAddedIndex = addToTrack(anomaly, newList, list, path, null, fromPath.lastIndex)
                    fromIndex = path.lastIndex + 1
                    fromPath = null
                    toPath = null

                } else {
                    fromIndex = path.lastIndex + 1
                    toPath = path

                    // ищем следующую внутрянку аномального сегмента
                    when (val intIndex = nextIndexOfInternalPoint(fromIndex, anomaly, list)) {
                        null -> break
                        in Int.MIN_VALUE..-1 -> {
                            // A negative result marks the excursion as not a real trip. Scanning
                            // resumes at the re-entry point while fromPath is kept, so the next
                            // long stretch extends the same span over the excursion.
                            fromIndex = -intIndex
                        }

                        else -> {  // нашли внутрянку аномального сегмента, записываем часть трека между аномалиями

                            // A real excursion: fromPath..toPath is collapsed, then the excursion
                            // points are copied unchanged.
                            lastAddedIndex = addToTrack(anomaly, newList, list, fromPath, toPath, lastAddedIndex)

                            // записываем внутряню
                            for (k in path.lastIndex + 1 until intIndex) {
                                newList.add(list[k])
                            }

                            // обрезаем внутряню с двух концов, т.к. она уже добавлена
                            fromPath = null
                            fromIndex = intIndex
                            toPath = null
                            // The excursion up to intIndex - 1 is already in newList, so the next
                            // copy starts at the re-entry point.
                            lastAddedIndex = fromIndex - 1
                        }

                    }
                }
            } else {
                fromIndex = path.lastIndex + 1
            }
        }

        // Flushes any pending span. With no fromPath, addToTrack copies the rest and returns
        // list.lastIndex, so the copy below runs only when a span ended before the track end.
        lastAddedIndex = addToTrack(anomaly, newList, list, fromPath, toPath, lastAddedIndex)
        if (lastAddedIndex != list.lastIndex) {
            for (k in lastAddedIndex + 1..list.lastIndex) {
                newList.add(list[k])
            }
        }

        TrackItem.setMetrics(newList)
        return newList
    }


    /**
     * Copies the untouched points between lastAddedIndex and fromPath, then collapses
     * fromPath.firstIndex through toPath's last index (fromPath's own when toPath is null) and
     * returns that end as the new lastAddedIndex. A null fromPath copies everything left and
     * returns list.lastIndex.
     */
    private fun addToTrack(
        anomaly: Anomaly,
        newList: ArrayList<TrackItem>,
        list: List<TrackItem>,
        fromPath: InternalPath?,
        toPath: InternalPath?,
        lastAddedIndex: Int,
    ): Int {
        if (fromPath == null) {
            // остаток трека до конца
            for (i in lastAddedIndex + 1..list.lastIndex) {
                newList.add(list[i])
            }
            return list.lastIndex
        }

        // добавляем к newList трек до fromPath
        for (i in lastAddedIndex + 1 until fromPath.firstIndex) {
            newList.add(list[i])
        }
        val lastIndex = toPath?.lastIndex ?: fromPath.lastIndex
        addAnomalyPathToTrack(anomaly, newList, list, fromPath.firstIndex, lastIndex)
        return lastIndex
    }

    /**
     * A run of points counted as inside an anomaly, with inclusive indices. pathLength starts at
     * radius minus the entry point's distance (0 at index 0) and adds each later point's
     * mtrDistance. pathLengthBefore sums mtrDistance from after the scan start through the point
     * that ended the run. duration runs from the first point's time minus its duration to the last
     * point's time.
     */
    data class InternalPath(
        val firstIndex: Int,  // index of first item within Anomaly
        val lastIndex: Int,  // index of last item within Anomaly
        val pathLength: Double,
        val pathLengthBefore: Double,
        val duration: Long, // time in Anomaly
    )


    /**
     * Finds the first point within the radius, then extends the run while points stay inside or
     * bridge a brief exit. Returns null when fromIndex is past the end or no point enters.
     * Example: first point at 100000 ms with duration 30000 and last at 400000 gives a duration of
     * 330000.
     */
    private fun findInternal(fromIndex: Int, anomaly: Anomaly, list: List<TrackItem>): InternalPath? {
        if (fromIndex >= list.size) {
            return null
        }

        var firstIndex = -1
        var lastIndex = -1
        var pathLength = 0.0
        var pathLengthBefore = 0.0
        var beenInternal = false
        for (i in fromIndex..list.lastIndex) {
            val item = list[i]
            if (i > fromIndex) {
                pathLengthBefore += item.mtrDistance
            }

            val distance = distanceInMetersFast(anomaly.lat, anomaly.lon, item.lat, item.lon)
            if (distance <= anomaly.radius) {
                beenInternal = true
            }
            // After entry, a point outside still counts if it lasted under 150 s and a later point
            // returns inside, so short jumps out of the circle do not split the run.
            if (distance <= anomaly.radius || (item.duration < 150000 && beenInternal && findInternalIfNextPointsInAnomaly(
                    list,
                    anomaly,
                    i + 1
                ))
            ) {
                if (firstIndex == -1) {
                    firstIndex = i
                    if (i != 0) {
                        pathLength = anomaly.radius - distance
                    }
                } else {
                    pathLength += item.mtrDistance
                }
                if (i == list.lastIndex) {
                    lastIndex = i
                    break
                }
            } else if (firstIndex != -1) {
                lastIndex = i - 1
                break
            }
        }
        /**
         * Each outside point after entry breaks the loop and the final index closes the run, so
         * lastIndex is set whenever firstIndex is; in practice null means the track never entered.
         */
        if (firstIndex == -1 || lastIndex == -1) {
            return null
        }
        return InternalPath(
            firstIndex,
            lastIndex,
            pathLength,
            pathLengthBefore,
            list[lastIndex].time - (list[firstIndex].time - list[firstIndex].duration)
        )
    }

    /**
     * Looks ahead from startIndex for a return inside the radius. The radius test runs first, so a
     * point inside wins. The search stops at the first point farther than 8 radii, at one more
     * than 150 s after startIndex's interval start, or at the list end.
     */
    private fun findInternalIfNextPointsInAnomaly(list: List<TrackItem>, anomaly: Anomaly, startIndex: Int): Boolean {
        if (startIndex >= list.size) {
            return false
        }
        val time_end = list[startIndex].time - list[startIndex].duration
        for (i in startIndex..list.lastIndex) {
            val item = list[i]
            val distance = distanceInMetersFast(anomaly.lat, anomaly.lon, item.lat, item.lon)
            if (distance <= anomaly.radius) {
                return true
            }
            if (distance > anomaly.radius * 8) {
                return false
            }
            if (item.time - time_end > 150000) {
                return false
            }
        }
        return false
    }

    /**
     * Scans to the next point inside the radius and classifies the excursion before it: null if
     * none re-enters, the index if it was a real trip, the negated index if not. Along the way it
     * sums distance, tracks the farthest distance from the centre, and adds up time spent at
     * points with mtrSpeed up to 1100.
     */
    private fun nextIndexOfInternalPoint(fromIndex: Int, anomaly: Anomaly, list: List<TrackItem>): Int? {
        var index = -1
        var fromPathLength = 0.0
        var fromDurationWithoutMoving = 0L
        var fromPathMRadius = 0.0
        for (i in fromIndex..list.lastIndex) {
            val item = list[i]
            val distance = distanceInMetersFast(anomaly.lat, anomaly.lon, item.lat, item.lon)
            if (distance > fromPathMRadius) {
                fromPathMRadius = distance
            }
            if (distance <= anomaly.radius) {
                index = i
                break
            } else {
                fromPathLength += item.mtrDistance
                if (item.mtrSpeed <= 1000.0 * 1.1) { // 1.1 - 10% погрешность
                    // list[i - 1] stays in range because applyOne passes fromIndex =
                    // path.lastIndex + 1, which is at least 1.
                    fromDurationWithoutMoving += item.time - list[i - 1].time
                }
                if (i == list.lastIndex) {
                    index = -1
                    break
                }
            }
        }
        if (index == -1) {
            return null
        }

        // возращаем index с отрицательным знаком, если средняя скорость вне аномалии не больше 3км/ч или не меньше 100км/ч

        val minutesWithoutMoving: Double = fromDurationWithoutMoving / (60 * 1000.0)

        // A stop of 3 minutes or more outside keeps the excursion as real, whatever its distance
        // or speed.
        if (minutesWithoutMoving >= 3.0) {  // минимальное время стоянки в аномалии - 3 минуты
            return index
        }

        // An excursion that never got 4 radii away counts as jitter; with radius 50 m, a peak of
        // 180 m returns -index.
        if (fromPathMRadius < anomaly.radius * 4) {
            return -index
        }

        // Moving seconds exclude stationary time and the re-entry point's own duration, and the
        // speed comes out in metres per hour. Example: 2000 m over 600 s gives 12000, inside the
        // 3000..100000 window, so the index stays positive.
        val duration = (list[index].time - list[fromIndex].time - fromDurationWithoutMoving - list[index].duration) / 1000
        val avgSpeedHr =
            (fromPathLength / duration) * 3600   // meter/sec * sec * min = meter/hr = km*1000/hr, to resolve ambiguity we use ..._hr and ..._kmHr
        if (avgSpeedHr >= 100 * 1000 || avgSpeedHr <= 3 * 1000) {
            return -index
        }

        return index
    }

    /**
     * A duration of a minute or more is kept and guarantees at least two points. A shorter one is
     * kept only if the point already carries points; otherwise it becomes 0.
     */
    private fun setPathDuration(item: TrackItem, duration: Long) {
        if (duration >= 60 * 1000) {
            item.duration = duration
            if (item.numberOfPoints == 0) {
                item.numberOfPoints = 2
            }
        }
        else {
            item.duration = if (item.numberOfPoints == 0) 0L else duration
        }
    }

    /**
     * Replaces input span indexStart..indexEnd with one anomaly point plus the points leading in
     * and out, then caps the gaps on both sides. There are three layouts: span at the track start,
     * at the track end, or in the middle. indexAnomaly holds the anomaly point's position in
     * newList.
     */
    private fun addAnomalyPathToTrack(
        anomaly: Anomaly,
        newList: ArrayList<TrackItem>,
        list: List<TrackItem>,
        indexStart: Int,
        indexEnd: Int,
    ) {
        val newListSize0 = newList.size

        var indexAnomaly: Int
        // At the track start there is no approach. Walking back from indexEnd finds where
        // departure begins, and a copy of that point absorbs everything before it. Its duration
        // reaches back to the start of the first interval, and its count adds list[0]'s points
        // plus the nearestIndex - 1 skipped ones.
        if (indexStart == 0) {
            // вся аномалия от начала трека
            val nearestIndex = findNearestToAnomalyDescending(anomaly, list, indexStart, indexEnd)

            indexAnomaly = newList.size
            val item = list[nearestIndex].copy()
            anomaly.setForPoint(item)
            if (nearestIndex != 0) {
                // убираем время стоянки из начала трека
                item.duration = item.time - list[0].time + list[0].duration
                item.numberOfPoints = item.numberOfPoints + list[0].numberOfPoints + nearestIndex - 1
            }

            newList.add(item)

            // When the span also reaches the track end, nothing follows. The anomaly point then
            // takes the last point's count plus one and stretches its time and duration to the
            // track end.
            if (indexEnd != list.lastIndex) {
                // записываем все точки после nearestIndex
                for (i in nearestIndex + 1..indexEnd) {
                    newList.add(list[i])
                }
            }
            else {
                // если удалим конец аномалии - значит, это все, остальное - там небыло движения с выключенным экраном
                newList.last().also {
                    it.numberOfPoints += list.last().numberOfPoints + 1
                    it.duration += list.last().time - it.time
                    it.time = list.last().time
                }
            }
        } else if (indexEnd == list.lastIndex) {
            // вся аномалия до конца трека
            addNearestToAnomalyToTrack(anomaly, newList, list, indexStart, indexEnd)

            // At the track end there is no departure. The last approach point becomes the anomaly
            // point, moved to the final time, and setPathDuration is given the amount it moved.
            indexAnomaly = newList.lastIndex
            val endTime = newList.last().time
            newList.last().let { item -> // аномалия
                anomaly.setForPoint(item)

                item.time = list.last().time
                setPathDuration(item, item.time - endTime)
            }
        } else {
            // кусок аномалии в середине трека
            val ni1 = addNearestToAnomalyToTrack(anomaly, newList, list, indexStart, indexEnd)
            indexAnomaly = newList.lastIndex

            // Walks back from indexEnd to find where departure starts. When the approach already
            // reached indexEnd, the range clamps to ni1 + 1, which exists because indexEnd is not
            // the last index. The result then lies past indexEnd, and no departure points are
            // copied.
            val nearestIndex = findNearestToAnomalyDescending(anomaly, list, ni1 + 1, indexEnd.coerceAtLeast(ni1+1))

            if (nearestIndex <= indexEnd) {
                // записываем nearestIndex и все точки после до indexEnd включительно
                for (i in nearestIndex..indexEnd) {
                    newList.add(list[i])
                }
            }
            // If the first departure point is at least as close to the centre as the last approach
            // point, it becomes the anomaly point instead.
            if (indexAnomaly != newList.lastIndex) {
                val distance1 = distanceInMetersFast(
                    newList[indexAnomaly].lat, newList[indexAnomaly].lon, anomaly.lat, anomaly.lon
                )
                val distance2 = distanceInMetersFast(
                    newList[indexAnomaly + 1].lat, newList[indexAnomaly + 1].lon, anomaly.lat, anomaly.lon
                )
                if (distance2 <= distance1) {
                    indexAnomaly++
                }
            }
            newList[indexAnomaly].also { item ->
                anomaly.setForPoint(item)

                // Points between approach and departure are dropped; how many there were, not
                // their own counts, is added to the anomaly point.
                if (nearestIndex > ni1 + 1) {
                    item.numberOfPoints += nearestIndex - ni1 - 1
                }
                if (indexAnomaly > 0) {
                    item.duration = item.time - newList[indexAnomaly - 1].time
                }
            }
        }

        // check time threshold between points
        var totalTime = 0L
        var totalPoints = 0
        // Approach gaps: a point at least 15 s after its predecessor is pulled to predecessor + 15
        // s, and its duration and points go to the anomaly point. Each gap is measured against the
        // already moved predecessor, so shifts cascade; predecessor at 100 s and point at 140 s
        // gives 115 s. The first new point is checked only if it lies within the radius of the
        // point before it.
        for (i in newListSize0 until indexAnomaly) {
            val item = newList[i]
            if (i != 0 && (i!= newListSize0 || item.distance(newList[i-1]) <= anomaly.radius)) {
                if (item.time - newList[i - 1].time >= MAX_TIME_INTERVAL_IN_ANOMALY_MS) {
                    val timeNew = newList[i - 1].time + MAX_TIME_INTERVAL_IN_ANOMALY_MS
                    totalTime += (item.time - timeNew)
                    item.time = timeNew
                    item.duration = 0L
                    totalPoints += item.numberOfPoints
                    item.numberOfPoints = 0
                }
            }
        }
        // totalTime only signals that something moved. The anomaly point's duration is then
        // recomputed from its predecessor.
        if (totalTime != 0L) {
            newList[indexAnomaly].also {
                it.duration = it.time - newList[indexAnomaly - 1].time
                it.numberOfPoints += totalPoints
            }
        }

        // Records the anomaly point's time before the backward pass, which can move it.
        val startTime = newList[indexAnomaly].time
        totalPoints = 0
        // Departure gaps, walked from the end: when a gap reaches 15 s the predecessor is set to
        // 15 s before the point. The shift therefore propagates back toward the anomaly point and
        // can move it too.
        for (i in newList.lastIndex downTo indexAnomaly + 1) {
            val item = newList[i]
            if (item.time - newList[i - 1].time >= MAX_TIME_INTERVAL_IN_ANOMALY_MS) {
                val timePrev = newList[i].time - MAX_TIME_INTERVAL_IN_ANOMALY_MS
                newList[i - 1].time = timePrev
                item.duration = 0L
                totalPoints += item.numberOfPoints
                item.numberOfPoints = 0
            }
        }
        // With no points the anomaly point gets no duration. Otherwise its duration spans from its
        // predecessor, or at the list head grows by how far the backward pass moved it.
        newList[indexAnomaly].also {
            it.numberOfPoints += totalPoints
            if (it.numberOfPoints == 0) {
                it.duration = 0L
            }
            else if (indexAnomaly > 0) {
                it.duration = it.time - newList[indexAnomaly - 1].time
            }
            else {
                it.duration += it.time - startTime
            }
        }
    }

    /**
     * Looks back from nearestIndex to minIndex, within one minute before nearestIndex's interval
     * start, for a point at least as close as nearestDistance. It fails if either of the first two
     * points checked is more than 20% farther. A negative nearestIndex or one below minIndex gives
     * false.
     */
    private fun findNearestIfPrevPointsIsBest(
        list: List<TrackItem>,
        minIndex: Int,
        anomaly: Anomaly,
        nearestIndex: Int,
        nearestDistance: Double,
    ): Boolean {
        if (nearestIndex < 0) {
            return false
        }
        val timeEnd = list[nearestIndex].time - list[nearestIndex].duration
        for (i in nearestIndex downTo minIndex) {
            val item = list[i]

            if (timeEnd - item.time > 60*1000) { // 1 min
                return false
            }
            val distance = distanceInMetersFast(anomaly.lat, anomaly.lon, item.lat, item.lon)
            if (i >= nearestIndex-1 && distance > nearestDistance * 1.2) {
                return false
            }
            if (distance <= nearestDistance) {
                return true
            }
        }
        return false
    }

    /**
     * Walks from maxIndex down to minIndex keeping the closest point inside the radius. A point
     * that is no closer but within 1.2 radii continues the walk, and becomes the result, only if
     * an earlier point soon comes as close; any other point stops the walk. Returns minIndex when
     * nothing qualifies, e.g. when maxIndex lies beyond 1.2 radii.
     */
    private fun findNearestToAnomalyDescending(
        anomaly: Anomaly,
        list: List<TrackItem>,
        minIndex: Int,
        maxIndex: Int
    ): Int {
        var nearestDistance = anomaly.radius
        var nearestIndex = minIndex
        for (i in maxIndex downTo minIndex) {
            val item = list[i]
            val distance = distanceInMetersFast(anomaly.lat, anomaly.lon, item.lat, item.lon)
            if (distance < nearestDistance) {
                nearestDistance = distance
                nearestIndex = i
            }
            else if (distance <= anomaly.radius * 1.2) {
                // проверяем точки до, если эта ближайшая
                if (findNearestIfPrevPointsIsBest(list, minIndex, anomaly, i - 1, nearestDistance)) {
                    nearestIndex = i
                } else {
                    // nearestIndex сам посчитан выше, ничего не делаем
                    break
                }
            } else {
                break
            }
        }
        return nearestIndex
    }

    /**
     * Forward counterpart of findNearestIfPrevPointsIsBest: searches nearestIndex..maxIndex within
     * one minute after nearestIndex's interval start. A nearestIndex past maxIndex or the list end
     * gives false.
     */
    private fun addNearestIfNextPointsIsBest(
        list: List<TrackItem>,
        maxIndex: Int,
        anomaly: Anomaly,
        nearestIndex: Int,
        nearestDistance: Double,
    ): Boolean {
        if (nearestIndex >= list.size) {
            return false
        }
        val timeEnd = list[nearestIndex].time - list[nearestIndex].duration
        for (i in nearestIndex..maxIndex) {
            val item = list[i]

            if (item.time - timeEnd > 60*1000) { // 1 min
                return false
            }
            val distance = distanceInMetersFast(anomaly.lat, anomaly.lon, item.lat, item.lon)
            if (i <= nearestIndex+1 && distance > nearestDistance * 1.2) {
                return false
            }
            if (distance <= nearestDistance) {
                return true
            }
        }
        return false
    }

    /**
     * Forward counterpart of findNearestToAnomalyDescending that also appends each accepted point,
     * so newList ends with the approach. Returns the last accepted index, or minIndex with nothing
     * added when no point is accepted.
     */
    private fun addNearestToAnomalyToTrack(
        anomaly: Anomaly,
        newList: ArrayList<TrackItem>,
        list: List<TrackItem>,
        minIndex: Int,
        maxIndex: Int
    ): Int {
        var nearestDistance = anomaly.radius
        var nearestIndex = minIndex
        for (i in minIndex..maxIndex) {
            val item = list[i]
            val distance = distanceInMetersFast(anomaly.lat, anomaly.lon, item.lat, item.lon)
            if (distance < nearestDistance) {
                nearestDistance = distance
                nearestIndex = i
                newList.add(item)
            }
            else if (distance <= anomaly.radius * 1.2) {
                // проверяем точки после, если эта ближайшая
                if (addNearestIfNextPointsIsBest(list, maxIndex, anomaly, i + 1, nearestDistance)) {
                    nearestIndex = i
                    newList.add(item)
                } else {
                    break
                }
            } else {
                break
            }
        }
        return nearestIndex
    }


    /**
     * Track anomalies whose circles overlap a database anomaly, meaning the centre distance is
     * below the sum of the radii, are dropped. The rest are appended to the list from
     * Anomaly.dbGetList, which is changed in place and returned.
     */
    private fun getAnomaliesMergedWithDB(list: List<TrackItem>): List<Anomaly>? {
        val gr = GeoRect.get(list) ?: return null
        val db_anomalies = Anomaly.dbGetList(gr)

        // anomalies from track
        val track_anomalies = getAnomaliesFromTrack(list)

        Logs.i(LOG_TAG, "(${with(RTime) { list.first().time.periodTo(list.last().time + list.last().duration) }}): anomaliesFromTrack.size = ${track_anomalies.size}")

        // удаляем из anomalies_from_track находящиеся рядом с db_anomalies
        for (dba in db_anomalies) {
            if (track_anomalies.size == 0) break
            // Iterates backward so that removeAt does not shift indices not yet visited.
            for (i in track_anomalies.lastIndex downTo 0) {
                val ta = track_anomalies[i]
                if (distanceInMetersFast(dba.lat, dba.lon, ta.lat, ta.lon) < dba.radius + ta.radius) {
                    track_anomalies.removeAt(i)
                }
            }
        }

        // merge anomalies from track & db
        for (a in track_anomalies) {
            db_anomalies.add(a)
        }

        return db_anomalies
    }

    /**
     * Estimates a radius from how far the track wanders around a point. Each stretch found with a
     * fixed 50 m probe is scanned for local maxima of distance from the centre. No maxima gives 10
     * m, up to 15 gives 15 m, and otherwise their average is used; 20 maxima summing 600 m give 30
     * m.
     */
    private fun getAnomalyRadius(lat: Double, lon: Double, list: List<TrackItem>): Double {
        var local_maximums_sum = 0.0
        var local_maximums = 0
        var fromIndex = 0
        while (true) {
            val anomaly = Anomaly(lat, lon, 50.0)
            val path = findInternal(fromIndex, anomaly, list) ?: break

            var prev_distance = 0.0
            var prev_prev_distance = 0.0
            // The previous distances restart at 0 for each stretch, so the first point counts as a
            // maximum when the second is closer.
            for (i in path.firstIndex..path.lastIndex) {
                val item = list[i]
                val distance = distanceInMetersFast(lat, lon, item.lat, item.lon)

                // локальный максимум расстояния до центра
                if (prev_distance > prev_prev_distance && distance < prev_distance) {
                    local_maximums_sum += prev_distance
                    local_maximums++
                }

                prev_prev_distance = prev_distance
                prev_distance = distance
            }

            fromIndex = path.lastIndex+1
        }

        if (local_maximums == 0) {
            return 10.0
        }

        if (local_maximums <= 15) {
            return 15.0
        }

        return local_maximums_sum / local_maximums
    }


    /**
     * A candidate stop. used marks it as taken by a group, mergedIndices is set only on the
     * group's leading cluster and lists the absorbed clusters, and radius comes from
     * getAnomalyRadius.
     */
    private data class Cluster(
        val item: TrackItem,
        var used: Boolean = false,
        var radius: Double = 0.0,
        var mergedIndices: MutableList<Int>? = null,
    )

    /**
     * Candidates are points with at least 2 points and at least 3 minutes of duration.
     */
    private fun getAnomaliesFromTrack(list: List<TrackItem>): ArrayList<Anomaly> {
        // считаем радиус
        val clusters = ArrayList<Cluster>()
        for (item in list) {
            if (item.numberOfPoints < 2 || item.duration < 3 * 60 * 1000) {
                continue
            }

            clusters.add(
                Cluster(
                    item = item,
                    radius = getAnomalyRadius(item.lat, item.lon, list)
                )
            )
        }

        // соединяем аномалии, которые близко друг к другу
        for (i in 0 until clusters.lastIndex) {
            // Greedy grouping: each unused cluster takes every later unused cluster within 30 m or
            // within the mean of both radii. The distance is measured from the leader's own point,
            // not the group centre. The last cluster never leads, since it has no later partner.
            val cluster = clusters[i]
            if (cluster.used) continue
            val item = cluster.item
            for (j in i + 1..clusters.lastIndex) {
                val cluster2 = clusters[j]
                if (cluster2.used) continue
                val item2 = cluster2.item
                val distance = distanceInMetersFast(item.lat, item.lon, item2.lat, item2.lon)
                val clusterRadius = (cluster.radius + cluster2.radius) / 2
                if (distance <= 30.0 || distance <= clusterRadius) {
                    cluster.used = true
                    cluster2.used = true
                    val mergedIndices = cluster.mergedIndices ?: ArrayList()
                    mergedIndices.add(j)
                    cluster.mergedIndices = mergedIndices
                }
            }
        }

        // заполняем финальный список
        val anomalies = ArrayList<Anomaly>()
        for (cluster in clusters) {
            // A group becomes one anomaly at the plain average of its lat/lon, with the radius
            // recomputed there. Clusters absorbed into a group, which are used but have no
            // mergedIndices, produce nothing.
            if (cluster.mergedIndices != null) {
                var sumLat = cluster.item.lat
                var sumLon = cluster.item.lon
                var n = 1
                for (i in cluster.mergedIndices!!) {
                    val clusterMerged = clusters[i]
                    sumLat += clusterMerged.item.lat
                    sumLon += clusterMerged.item.lon
                    n++
                }
                sumLat /= n
                sumLon /= n
                val r = getAnomalyRadius(sumLat, sumLon, list)
                anomalies.add(Anomaly(sumLat, sumLon, r))
            } else if (!cluster.used) {
                val r = getAnomalyRadius(cluster.item.lat, cluster.item.lon, list)
                anomalies.add(Anomaly(cluster.item.lat, cluster.item.lon, r))
            }
        }
        return anomalies
    }
}
