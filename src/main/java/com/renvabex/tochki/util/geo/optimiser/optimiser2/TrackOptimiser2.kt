/*
 * Picks one period of the recorded raw location track and turns it into a smoothed track stored
 * through SmoothedTrack. optimizePart asks getPeriodOfRawTrackPart for the period by comparing raw
 * track end times with the TrackOptimizeReport rows of each day. optimise then loads the raw
 * points, drops WiFi-like points, runs a Kalman filter, and repeats averaging and thorn-cut
 * filters in stages. After that it merges stars until nothing changes, cuts final thorns, filters
 * anomalies and saves the result. With saveStages set, every intermediate list is also written to
 * files.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.os.SystemClock
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.trackingService.locationProviders.LocationProvider
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.date
import com.renvabex.tochki.util.RTime.getDtz
import com.renvabex.tochki.util.RTime.toRFCWithoutMillisFast
import com.renvabex.tochki.util.RTime.periodFlexTo
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.getAsTimeX
import com.renvabex.tochki.util.geo.optimiser.optimiser2.TrackItem.Companion.setMetrics
import com.renvabex.tochki.util.log.Logs.e
import com.renvabex.tochki.util.log.Logs.i
import unnamed.KalmanFilter
import kotlin.math.abs

object TrackOptimiser2 {
    const val MAX_DISTANCE = 20.0 // m
    /**
     * Speeds here are in metres per hour, so 180000 means 180 km/h, and 3200 means 3.2 km/h.
     */
    const val ABNORMAL_SPEED = 180000.0 // m / h
    const val MAX_SPEED = 3200.0 // m / h
    const val MAX_ACCELERATION = 4.5

    private const val LOG_TAG = "TO2"
    /**
     * Nullable because the provider may have no location; optimizePart overwrites it only when
     * there is nothing to smooth.
     */
    private var mLastLocationTime: Long? = 1L

    private const val MAX_STAGES = 10

    /**
     * Each call handles at most one period, so catching up several unsmoothed days takes several
     * calls.
     */
    fun optimizePart() {
        val period = getPeriodOfRawTrackPart()
        if (period == null) {
            mLastLocationTime = LocationProvider.lastLocation().location?.time
            i(LOG_TAG, "optimizePart: Nothing to smooth")
            return
        }
        val since = period.first
        val till = period.second.plus(1)
        val sinceLog = since.periodFlexToZ(till)
        // A period that starts at midnight counts as a full-day optimisation, and the current time
        // is stored as its full-optimisation time. Otherwise TimeX.empty is stored, which later
        // comparisons in getPeriodOfRawTrackPart treat as never fully optimised.
        val optimizeNightTime = since.isStartOfDay
        i(LOG_TAG, "optimizePart: start ($sinceLog) ${if (optimizeNightTime) "full optimisation!" else ""}")
        val t1 = SystemClock.uptimeMillis()
        val lastTimeOfFullOptimize = if (optimizeNightTime) getAsTimeX(RTime.exact) else TimeX.empty
        optimise(since, till, lastTimeOfFullOptimize)
        val exact = SystemClock.uptimeMillis() - t1
        i(LOG_TAG, "optimizePart: finished $sinceLog, elapsed: $exact")
    }

    // Removes bad first point if exist
    private fun removeFirstItemIfBad(list: MutableList<TrackItem>) {
        // The second point's speed is measured from the first, so a jump of 1 km in 10 s (360000
        // m/h) marks the first point as bad. It is removed only if it is also the first raw point
        // of its day.
        if (list.size > 1 && list[1].mtrSpeed >= ABNORMAL_SPEED) {
            val startTime = getAsTimeX(list.first().time).startOfDay
            val timeStart = RawTrack.getTimeStart(startTime)
            if (timeStart == null) return
            if (timeStart.time == list.first().time) {
                i(LOG_TAG, "Removed first bad point at: ${(list.first().time).toRFCWithoutMillisFast}}")
                list.removeAt(0)
                // The new first point's metrics were computed against the removed point, so they
                // are cleared.
                list.first().clearMetrics()
            }
        }
    }

    private fun optimise(since: TimeX, till: TimeX, lastTimeOfFullOptimize: TimeX) {
        val listRaw = dbLoadRawTrack(since, till)
        // With no raw points, an empty smoothed track is still saved for the requested period,
        // with the current time as full-optimisation time.
        if (listRaw.isEmpty()) {
            SmoothedTrack.dbSave(mutableListOf(), since, till, TimeX.exact)
            return
        }
        optimise(listRaw, lastTimeOfFullOptimize, false)
    }

    private fun optimise(listRaw: List<TrackItem>, lastFullOptimized: TimeX, saveStages: Boolean) {
        if (saveStages) {
            RawTrack.clearTracksDir()
            RawTrack.saveToFile(listRaw, "rawTrack")
        }

        val list0 = removeWiFiPoints(listRaw)
        // If every point looked like WiFi, an empty track is saved for this period.
        if (list0.isEmpty()) {
            SmoothedTrack.dbSave(mutableListOf(), getAsTimeX(listRaw.first().time), getAsTimeX(listRaw.last().time), lastFullOptimized)
            return
        }
        if (saveStages) {
            RawTrack.saveToFile(list0, "rawTrack_no_wifi")
        }

        val list1 = applyKalmanFilter(list0)
        if (saveStages) {
            RawTrack.saveToFile(list1, "rawTrack_after_kalman")
        }

        // The speeds checked here come from the setMetrics call at the end of applyKalmanFilter.
        removeFirstItemIfBad(list1)
        var list: List<TrackItem> = list1
        var lastResult: FilterByAveraging.Result
        var stage = 0
        // Each stage runs averaging and then, if averaging was accepted, a thorn cut on the
        // averaged list.
        while (true) {
            stage++

            lastResult = FilterByAveraging.apply(list)
            // Averaging is accepted while it still merges more than two points somewhere and fewer
            // than MAX_STAGES stages have run. At stage 10 the loop breaks even if maxAvCount is
            // still high.
            if (lastResult.maxAvCount > 2 && stage < MAX_STAGES) {
                val r = lastResult
                i(LOG_TAG, "Stage $stage - maxAvCount: ${r.maxAvCount}, removed: ${list.size - r.list.size}, size: ${r.list.size}/${list.size}")
                list = lastResult.list
                if (saveStages) {
                    RawTrack.saveToFile(list, "aTrack", "_${stage}a")
                }
            } else {
                i(LOG_TAG, "Stage $stage - maxAvCount: ${lastResult.maxAvCount}, break")
                break
            }

            // The thorn cut works on a mutable copy, and its result replaces the list only when it
            // cut at least one point.
            val rt = FilterByThornCutForward.apply(list.toMutableList(), stage)
            if (rt.maxNumberOfCutPoints != 0) {
                val r = rt
                i(LOG_TAG, "Stage $stage - maxNumberOfCutPoints: ${r.maxNumberOfCutPoints}, removed: ${list.size - r.list.size}, size: ${r.list.size}/${list.size}")
                list = rt.list
                if (saveStages) {
                    RawTrack.saveToFile(list, "aTrack", "_${stage}t")
                }
            } else {
                i(LOG_TAG, "Stage $stage - maxNumberOfCutPoints: 0")
            }
        }

        // The averaging result that ended the loop is applied too, so every run keeps the output
        // of its last averaging pass.
        list = lastResult.list

        val since = listRaw.first().time
        val till = listRaw.last().time
        // An item covers a span ending at its time, so the optimised period starts at the first
        // item's time minus its duration.
        val optPeriod1 = list.first().let { it.time - it.duration }
        val optTill = list.last().time
        i(LOG_TAG, "Optimise #1 result: rawPeriod = ${since periodFlexTo till}, optPeriod1 = ${optPeriod1 periodFlexTo optTill}, since = $optPeriod1, till = $optTill")
        i(LOG_TAG, "Optimise #1 result: stages = $stage, rawSize = ${listRaw.size}, newSize = ${list.size}, removed: ${listRaw.size - list.size}")

        // Star merging is repeated until a pass returns a list of the same size; its stage counter
        // only feeds the file names and the log.
        stage = 0
        while (true) {
            stage++
            val oldListSize = list.size
            val listMS = FilterByMergingStars.apply(list)
            if (listMS.size == oldListSize) break
            if (saveStages) {
                RawTrack.saveToFile(listMS, "aTrack", "_ms$stage")
            }
            list = listMS
        }
        list = FilterByThornFinal.apply(list)

        if (saveStages) {
            RawTrack.saveToFile(list, "aTrack", "_msft")
        }
        val optPeriod2 = list.first().let { it.time - it.duration }
        val optTillX = list.last().time
        i(LOG_TAG, "Optimise #2 result: rawPeriod = ${since periodFlexTo till}, optPeriod1 = ${optPeriod2 periodFlexTo optTillX}, since = $optPeriod2, till = $optTillX")
        i(LOG_TAG, "Optimise #2 result: stages = $stage, rawSize = ${listRaw.size}, newSize = ${list.size}, removed: ${listRaw.size - list.size}")

        list = FilterByAnomalies.apply(list)

        // The saved period spans the raw points, not the optimised ones, so trimmed points at
        // either end still count as processed.
        SmoothedTrack.dbSave(list, getAsTimeX(since), getAsTimeX(till), lastFullOptimized)
        if (saveStages) {
            RawTrack.saveToFile(list, "smoothTrack", fixFirstPoint = true)
        }
    }

    private fun dbLoadRawTrack(since: TimeX, till: TimeX): List<TrackItem> {
        val rawList = RawTrack.dbLoad(since, till)
        // Computes speeds and other derived values between consecutive points before any filter
        // reads them.
        setMetrics(rawList)
        return rawList
    }

    /**
     * Finds track part, that need to be smoothed
     */
    private fun getPeriodOfRawTrackPart(): Pair<TimeX, TimeX>? {
        val rawTill = RawTrack.getTimeEnd() ?: return null // No raw track

        // Both bounds belong to the day of the latest raw point, which is the first day this
        // search considers.
        val (currDateMidnight, currDateMidnightEnd) = rawTill.startAndEndOfDay()

        // Get optimize report for current date
        val optimizeReport = RDatabase.getInstance(MainApplication.context).useSelect(
            "SELECT rawPeriod2, lastFullOptimized FROM TrackOptimizeReport WHERE time >= ${currDateMidnight.time} AND time < ${currDateMidnightEnd.time}"
        ) { cursor ->
            Pair(getAsTimeX(cursor.getLong(0)), getAsTimeX(cursor.getLong(1)))
        } ?: Pair(null, TimeX.empty) // No any report - haven't optimized before

        // Last optimized time for current date
        val lastOptTime = optimizeReport.first
        // Last time of full day optimisation for current date
        val lastFullOptimizedTime = optimizeReport.second

        // Have't current date smoothed before
        // Return full day part to smooth
        if (lastOptTime == null) return Pair(currDateMidnight, currDateMidnightEnd)

        if (lastOptTime == rawTill) {
            i(LOG_TAG, "getPeriodOfRawTrackPart: last day is smoothed (${currDateMidnight.time.date})")
            // Last day is smoothed
            // Re-optimise the full day if it wasn't fully optimised since and tracking shouldn't run now
            if (rawTill > lastFullOptimizedTime && !TrackingService.isTrackingShouldNowBeRunning())
                return Pair(currDateMidnight, currDateMidnightEnd)
        } else if (lastOptTime > rawTill) {
            e(LOG_TAG, "getPeriodOfRawTrackPart: 'Last opt time' is more then 'last raw track time'! lastOptTime = $lastOptTime, rawTill = $rawTill")
        } else if (!SmoothedTrack.SendHelper.priorityOfSendingTrackOfPreviousDays || (rawTill - lastOptTime) > 10 * 60 * 1000) {
            // For example, a last full optimisation at 11:00 checked at 11:40 is 40 minutes old,
            // so the whole day is smoothed again provided raw points arrived after it.
            if (rawTill > lastFullOptimizedTime && RTime.exact - lastFullOptimizedTime.time >= 30 * 60 * 1000L) {
                i(LOG_TAG, "getPeriodOfRawTrackPart: periodic full day smooth")
                // Periodic full day optimisation
                return Pair(currDateMidnight, currDateMidnightEnd)
            }
            // Track was optimized before for current date
            // Return part since lastOptTime till rawTill
            val sinceSS = SmoothedTrack.dbFindBackNearestStarTime(lastOptTime)
            val till = rawTill
            return Pair(sinceSS, till)
        }

        // Find a previous day that isn't fully optimised
        val firstTime = RawTrack.getTimeStart() ?: return null // No raw track
        val firstDate = firstTime.startOfDay

        // Days are stepped by the calendar, so days of 23 or 25 hours keep midnight.
        var checkDate = currDateMidnight.addDay(-1) // previous date
        // A value of 0 means no anomaly edit is recorded, and then no full optimisation time is
        // older than it.
        var lastEditTime = Anomaly.dbGetLastEditTime()
        if (lastEditTime != 0L)
            i(LOG_TAG, "getPeriodOfRawTrackPart: lastTimeOfEditAnomalies = ${getDtz(lastEditTime)}")
        if (SmoothedTrack.SendHelper.priorityOfSendingTrackOfPreviousDays)
            i(LOG_TAG, "getPeriodOfRawTrackPart: search previous days with priorityOfSendingTrackOfPreviousDays = true}")


        // Walks back one day at a time from yesterday to the first raw day. It returns the first
        // day that has no report, or whose raw end or last anomaly edit is newer than its full
        // optimisation.
        while (checkDate >= firstDate) { // while date (including)
            val optimizeReport1 = RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT rawPeriod2, lastFullOptimized FROM TrackOptimizeReport WHERE time >= ${checkDate.time} AND time < ${checkDate.addDay().time}"
            ) { cursor ->
                Pair(getAsTimeX(cursor.getLong(0)), getAsTimeX(cursor.getLong(1)))
            } ?: Pair(null, TimeX.empty) // No any report

            val lastOptTime1 = optimizeReport1.first
            val lastFullOptimized1 = optimizeReport1.second
            if (lastOptTime1 == null) {
                // No report for this date
                return Pair(checkDate, checkDate.addDay())
            } else {
                val rawEnd = RawTrack.getTimeEnd(checkDate)
                if (rawEnd != null) {
                    // Date has raw track: re-optimise it if needed
                    return if (lastFullOptimized1 < rawEnd || // not fully optimised
                        lastFullOptimized1 < lastEditTime // anomalies edited after last full optimisation
                    ) {
                        // The period is taken from the raw end's own day bounds rather than from
                        // checkDate.
                        Pair(rawEnd.startOfDay, rawEnd.endOfDay)
                    } else {
                        checkDate = checkDate.addDay(-1)
                        continue
                    }
                }
                // No raw track on this date
                checkDate = checkDate.addDay(-1)
            }
        }

        return null // Nothing to smooth
    }

    /**
     * Produces exactly one filtered item per input, taking time and position from the filter and
     * keeping numberOfPoints and duration. Metrics are computed before filtering because mtrSpeed
     * is an input, and again afterwards for the new positions.
     */
    private fun applyKalmanFilter(list: List<TrackItem>): MutableList<TrackItem> {
        setMetrics(list)
        val filter = KalmanFilter()
        val res = mutableListOf<TrackItem>()
        for (i in 0..list.lastIndex) {
            val it = list[i]
            // mtrSpeed is in metres per hour, so dividing by 3600 gives metres per second; for
            // example, 7200 m/h becomes 2 m/s.
            filter.process(it.lat, it.lon, it.acc, (it.mtrSpeed / 3600).toFloat(), it.time)
            res.add(
                TrackItem(
                    filter.time,
                    lat = filter.lat,
                    lon = filter.lon,
                    acc = filter.accuracy,
                    numberOfPoints = it.numberOfPoints,
                    duration = it.duration
                )
            )
        }
        setMetrics(res)
        return res
    }

    /**
     * A point is dropped when its accuracy is exactly 20 and its speed is at most 0.5, when its
     * accuracy is exactly 4.9, or when both its latitude and longitude lie within 4 degrees of
     * zero.
     */
    private fun removeWiFiPoints(list: List<TrackItem>): MutableList<TrackItem> {
        val res = mutableListOf<TrackItem>()
        if (list.isEmpty()) return res
        var prevPoint : Long = 0L

        // Only a dropped first point is remembered, so the first kept point's duration reaches
        // back to it. For example, a dropped point at 10:00 followed by a kept point at 10:05
        // gives the kept point a duration of five minutes.
        val wifiCriteria3 = (list.first().acc == 20.0f && list.first().spd <= 0.5f) ||
                list.first().acc == 4.9f ||
                (abs(list.first().lat) <= 4.0 && abs(list.first().lon) <= 4.0)
        if (wifiCriteria3) prevPoint = list.first().time

        for (i in list) {
            val wifiCriteria1 = i.acc == 20.0f && i.spd <= 0.5f
            val wifiCriteria2 = i.acc == 4.9f
            val wifiCriteria3 = abs(i.lat) <= 4.0 && abs(i.lon) <= 4.0
            if (wifiCriteria1 || wifiCriteria2 || wifiCriteria3) {
                continue
            } else if (prevPoint != 0L) {
                i.duration = i.time - prevPoint
                prevPoint = 0L
            }
            res.add(i)
        }

        // Dropping points changes neighbours, so speeds and distances are recomputed for the
        // remaining list.
        setMetrics(res)
        return res
    }

}
