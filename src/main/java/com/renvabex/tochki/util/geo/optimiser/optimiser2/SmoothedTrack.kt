/*
 * Keeps the smoothed track as time-ordered rows of the TrackSmoothed table, plus two reports with
 * one row per day: TrackOptimizeReport records which raw and smoothed periods a day's smoothing
 * covered, and TrackSendReport records which part of a day has been sent. dbSave compares a newly
 * smoothed list with the stored rows through subList and replaces only the stored points from the
 * first differing one onward, then rewrites the day's optimize report. SendHelper reads the send
 * report to choose the next period to send, and records or trims what was sent. Report rows are
 * keyed by the start of their day, so each lookup first turns a time into a day range. saveToFile
 * writes a stored period as a JSON file of points plus markers for long stops.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.round5
import com.renvabex.tochki.util.toSQL
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.log.Logs
import java.io.File
import kotlin.math.abs
import kotlin.math.min
import com.renvabex.tochki.util.RTime.datePrefix
import com.renvabex.tochki.util.RTime.dhms
import com.renvabex.tochki.util.RTime.flexDt
import com.renvabex.tochki.util.RTime.toRFCWithoutMillisFast

object SmoothedTrack {
    private const val LOG_TAG = "SmTrack"

    /**
     * CRLF written between the JSON entries that saveJSON produces.
     */
    private const val LINE_BREAK = "\r\n"

    /**
     * Chooses and records send periods using TrackSendReport, where each day has one row whose
     * period1..period2 holds the part of that day already sent.
     */
    object SendHelper{
        private val LOG_TAG="SendHelper"
        /**
         * Rounds down to the start of the day, so a later getPeriodForSend never searches days
         * before that date.
         */
        fun setMinStartOfDayFrom(from: Long){
            mMinStartPeriodToSend=RTime.getStartOfDay(from)
            Logs.w(LOG_TAG,"setMinStartOfDayFrom: set new value to ${RTime.getDtz(mMinStartPeriodToSend)}")
        }

        /**
         * Lower bound for the backward day search in getPeriodForSend; at 0 the bound is just the
         * start of the first stored smoothed point's day.
         */
        private var mMinStartPeriodToSend=0L
        val minStartPeriodToSend: Long
        get()=mMinStartPeriodToSend
        /**
         * Both report tables are emptied in one transaction, so neither keeps rows that the other
         * lost.
         */
        fun debugClearReport(){
            RDatabase.getInstance(MainApplication.context).transaction {
                delete("TrackOptimizeReport",null,null)
                delete("TrackSendReport",null,null)
            }
        }

        /**
         * Only rows whose day key is at or after today's start are removed; earlier days keep
         * their optimize and send state.
         */
        fun debugClearReportFromToday(){
            val start=RTime.getStartOfDay(RTime.getExact())
            RDatabase.getInstance(MainApplication.context).transaction{
                delete("TrackOptimizeReport","time >= $start",null)
                delete("TrackSendReport","time >= $start",null)
            }
            Logs.i(LOG_TAG,"Cleared report since ${RTime.getDtz(start)}")
        }

        /**
         * Set by clearForLastNDays when days are cleared; while true, getPeriodForSend looks at
         * unsent earlier days before sending a small remaining gap of the current day, and it
         * resets the flag once no earlier day is left.
         */
        internal var priorityOfSendingTrackOfPreviousDays=false

        /**
         * Returns the next period to send, or null when the smoothed table is empty or nothing is
         * left. The newest point's day is checked first; when it is fully sent, or the flag is set
         * and its unsent gap is 10 minutes or less, the search walks back one day at a time down
         * to minDay.
         */
        fun getPeriodForSend(tag:String): Pair<TimeX, TimeX>? {
            val trackTill=SmoothedTrack.getTimeEnd() ?: return null
            val startAndEnd=trackTill.startAndEndOfDay()
            val sentTill=RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT period2 FROM TrackSendReport " + "WHERE time >= ${startAndEnd.first.time} " + "AND time < ${startAndEnd.second.time}"
            ) { cursor ->
                if (cursor.moveToFirst()) TimeX.getAsTimeX(cursor.getLong(0)) else null
            }
            // No send report for the newest day yet, so the whole day from its start to its end is
            // offered.
            if(sentTill==null){
                Logs.i(LOG_TAG, "getPeriodForSend: all day: ${startAndEnd.first.flexDtz}")
                return startAndEnd.first to startAndEnd.second
            }
            if (sentTill == trackTill)
                Logs.i(
                    LOG_TAG,
                    "$tag - The entire track has been sent for the last day (${startAndEnd.first})"
                )
            else if(sentTill>trackTill)
                Logs.e(
                    LOG_TAG,
                    "$tag -End time of the sent track is more then 'track end time'! sendTill = $sentTill, trackTill = $trackTill"
                )
            else if(!priorityOfSendingTrackOfPreviousDays || trackTill-sentTill>600000L)
                // Sends the rest of the newest day starting 1 ms after the last sent time.
                // Example: sentTill 13:50, trackTill 14:00 gives a 600000 ms gap, which is not
                // above the limit, so with the flag set the code falls through to earlier days;
                // with the flag clear it returns 13:50:00.001 to 14:00.
                return sentTill+1 to trackTill

            val timeStart=SmoothedTrack.getTimeStart() ?: return null
            // The lower day limit is the start of the first stored point's day, raised to
            // mMinStartPeriodToSend when that is later.
            val minDay=TimeX.getAsTimeX(RTime.getStartOfDay(timeStart.time).coerceAtLeast(mMinStartPeriodToSend))
            // look for not fully sent previous days, going back day by day
            var day=startAndEnd.first.minus(86400000L)
            // Each earlier day's report row is matched within plus or minus 3 hours (10800000 ms)
            // of the day start; a day without a row is returned whole.
            while(day>=minDay){
                val prevSentTill=RDatabase.getInstance(MainApplication.context).useSelect(
                    "SELECT period2 FROM TrackSendReport " + "WHERE time >= ${day.time - 10800000L} " + "AND time <= ${day.time + 10800000L}"
                ) { cursor ->
                    if (cursor.moveToFirst()) TimeX.getAsTimeX(cursor.getLong(0)) else null
                } ?: return day to day.plus(86400000L)
                val timeEnd=SmoothedTrack.getTimeEnd(day.time)
                // A day counts as unsent only when it has smoothed points newer than its recorded
                // period2; days with no points or fully sent ones are skipped.
                if(timeEnd!=null && prevSentTill<timeEnd)
                    return prevSentTill+1 to timeEnd
                day=day.minus(86400000L)
            }
            // Reaching this point means no earlier day needs sending.
            if(priorityOfSendingTrackOfPreviousDays){
                val rawStart=RawTrack.getTimeStart()
                // The flag is cleared only when the raw track has no start, or its start lies
                // within 1 s of the smoothed start; otherwise it stays set for later calls.
                if(rawStart==null || !rawStart.isNotEmpty() || abs(rawStart-timeStart)<=1000L){
                    priorityOfSendingTrackOfPreviousDays=false
                    Logs.i(LOG_TAG,"$tag - getPeriodForSend: set priorityOfSendingTrackOfPreviousDays = false")
                }
            }
            return null
        }

        /**
         * Trims the sent period of untilTime's day so it ends just before untilTime. The current
         * row is read through RDatabase, while changes go through dbTransacted and no transaction
         * is opened here.
         */
        fun dbTrySetSendPeriodUntil(untilTime: TimeX, dbTransacted: SQLiteDatabase){
            val r1=untilTime.startAndEndOfDay()
            val r2=RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT period1, period2 " +
                        "FROM TrackSendReport " + "WHERE time >= ${r1.first.time} " + "AND time < ${r1.second.time}"
            ) { cursor ->
                if (cursor.moveToFirst())
                    Pair(TimeX.getAsTimeX(cursor.getLong(0)),TimeX.getAsTimeX(cursor.getLong(1)))
                else null
            } ?: Pair(TimeX.empty,TimeX.empty)
            // No report row for that day means there is nothing to trim.
            if(r2.first.isEmpty())
                return
            // The recorded period already ends at or before untilTime, so the row stays as it is.
            if(r2.second<=untilTime) {
                Logs.i(LOG_TAG,"try set send period - stay old from: ${r2.second.flexDtz}")
                return
            }
            // The whole recorded period lies after untilTime, so the day's row is deleted instead
            // of being given an end before its start.
            if(r2.first>untilTime){
                Logs.w(LOG_TAG,"dbSetSendPeriodTill: sentSince is > till! (${r2.first} > $untilTime)")
                dbTransacted.execSQL(
                    "DELETE FROM TrackSendReport " +
                            "WHERE time >= ${r1.first.time} " +
                            "AND time < ${r1.second.time}"
                )
                return
            }
            // The new end is untilTime minus 1 ms. Example: period 08:00 to 12:00 with untilTime
            // 10:00 becomes 08:00 to 09:59:59.999.
            val periodStr=r2.first.periodTo(untilTime - 1).toSQL
            dbTransacted.execSQL(
                "UPDATE TrackSendReport \n                        " +
                        "SET period1 = ${r2.first.time}, period2 = ${untilTime.time - 1L}, " +
                        "periodStr = $periodStr " +
                        "WHERE time = ${r1.first.time}"
            )
        }

        private fun dbUpdateSendPeriodLogI(logString:String){
            Logs.iIfDetailed(
                LOG_TAG,
                "dbUpdateSendPeriod: $logString"
            )
        }
        private fun dbUpdateSendPeriodLogIForce(logString:String){
            Logs.i(LOG_TAG, "dbUpdateSendPeriod: $logString")
        }
        private fun dbUpdateSendPeriodLogE(logString:String){
            Logs.e(LOG_TAG, "dbUpdateSendPeriod: $logString")
        }
        /**
         * Records that since..till of since's day was sent. A new row is inserted when the day has
         * none; otherwise the start can only move earlier, while the end is always replaced by
         * till, even when till is earlier, which is logged as an error.
         */
        fun dbUpdateSendPeriod(since: TimeX,till:TimeX){
            dbUpdateSendPeriodLogI("Call: ${since.periodTo(till)}")
            val db=RDatabase.getInstance(MainApplication.context)
            val r1=since.startAndEndOfDay()
            val r2=db.useSelect(
                "SELECT period1, period2 " +
                        "FROM TrackSendReport " + "WHERE time >= ${r1.first.time} " + "AND time < ${r1.second.time}"
            ) { cursor ->
                if (cursor.moveToFirst())
                    Pair(TimeX.getAsTimeX(cursor.getLong(0)),TimeX.getAsTimeX(cursor.getLong(1)))
                else null
            } ?: Pair(TimeX.empty,TimeX.empty)
            // The missing-row case maps to TimeX.empty through the elvis fallback, which selects
            // the insert branch.
            if(r2.first==TimeX.empty)
                db.transaction {
                    this.execSQL(
                        "INSERT INTO TrackSendReport (time, period1, period2, periodStr) " + "VALUES(${r1.first.time},${since.time},${till.time},${since.periodTo(till).toSQL})"
                    )
                }
            else{
                // t2 is the earlier of the stored start and since. Example: stored 09:00 to 11:00
                // with call 08:30 to 12:00 stores 08:30 to 12:00.
                val t2=if(since< r2.first){
                    dbUpdateSendPeriodLogE("Updating with earlier since time: $since < ${r2.first}")
                    since
                } else r2.first
                if(till< r2.second)
                    dbUpdateSendPeriodLogE("Updating with earlier till time: $till < ${r2.second}")
                // Skips the write when neither end changes; it is only logged.
                if(t2==r2.first && till==r2.second)
                    dbUpdateSendPeriodLogE("The new period is the same as the old!")
                else{
                    val periodStr=t2.periodTo(till).toSQL
                    // the report row of the day is searched within +-3 hours of its start
                    val from=r1.first.time - 10800000L
                    val to=r1.first.time + 10800000L
                    db.transaction {
                        this.execSQL(
                            "UPDATE TrackSendReport " + "SET period1 = ${t2.time}, period2 = ${till.time}, " + "periodStr = $periodStr " + "WHERE time >= $from " + "AND time <= $to"
                        )
                    }
                }
            }
        }
    }

    /**
     * With startOfDay at 0 returns the newest point of the whole table; otherwise the newest point
     * inside the 24 hours from startOfDay. Null when no row matches.
     */
    fun getTimeEnd(startOfDay:Long=0L):TimeX?{
        return if(startOfDay==0L)
            RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT time FROM TrackSmoothed " + "ORDER BY time DESC LIMIT 1"
            ){ cursor ->
                if (cursor.moveToFirst())
                    TimeX.getAsTimeX(cursor.getLong(0)) else null
            }
        else
            RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT time FROM TrackSmoothed " + "WHERE time >= $startOfDay " + "AND time < ${86400000L + startOfDay} " + "ORDER BY time DESC LIMIT 1"
            ){ cursor ->
                if (cursor.moveToFirst())
                    TimeX.getAsTimeX(cursor.getLong(0)) else null
            }
    }

    /**
     * Spans from getTimeStart to getTimeEnd, or "-" when the table is empty.
     */
    fun getPeriodStr():String{
        val timeStart=getTimeStart()
        val timeEnd=getTimeEnd()
        return if(timeStart!=null && timeEnd!=null)
            timeStart.periodTo(timeEnd)
        else
            "-"
    }
    /**
     * Counts every row whose time is at or after the start of day's day; the query has no upper
     * bound, so rows of later days are counted too.
     */
    fun pointsCountForADay(day: Long):Int {
        return  RDatabase.getInstance(MainApplication.context).useSelect(
            "SELECT count(*) FROM TrackSmoothed "+"WHERE time >= ${RTime.getStartOfDay(day)}"
        ) { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }?:0
    }

    /**
     * The start is the earliest row's time minus its duration, as a row's time is the end of the
     * stay it summarises. Example: time 10:05 with duration 300000 gives 10:00.
     */
    fun getTimeStart():TimeX?=
        RDatabase.getInstance(MainApplication.context).useSelect(
            "SELECT time, duration FROM TrackSmoothed " + "ORDER BY time LIMIT 1"
        ){ cursor ->
            if (cursor.moveToFirst())
                TimeX.getAsTimeX(cursor.getLong(0)-cursor.getInt(1)) else null
        }

    /**
     * Writes the smoothed points between since and till to a file named with the date prefix of
     * since, using saveJSON's default marker rule.
     */
    fun saveToFile(since:TimeX,till:TimeX){
        dbLoad(since, till).let {  item ->
            "tra_${since.time.datePrefix}".let { FileUtils.getFile(10, "$it.json",true) }.let { file ->
                saveJSON(file , item)
            }
        }
    }
    /**
     * Writes an object with a "list" array of points and, when any exist, a "markers" array. A
     * point gets a marker when it averages at least minAverageCount points or stays at least
     * minIdleTime seconds; a zero turns that test off, so the defaults mark only stays of 120 s or
     * more.
     */
    private fun saveJSON(file: File,track:Track,
                         fixFirstPoint:Boolean=false,
                         minAverageCount:Int=0,
                         minIdleTime:Int=120) {
        // A local type, as markers are only collected here and then written after the point list
        // closes.
        class Marker(val latLon: LatLon, val name:String, val isCircle:Boolean=false, val time:String, val symbol:String)
        val markers=ArrayList<Marker>()
        // outPoint prefixes a separator to every point except the first, which keeps the array
        // valid JSON without a trailing comma.
        var firstPointOutedTF=false
        val writer = file.bufferedWriter()
        fun outPoint(point:String){
            if(firstPointOutedTF)
                writer.write(",$LINE_BREAK")
            writer.write(point)
            firstPointOutedTF=true
        }

        writer.use {
            var lastPointTime = 0L
            it.write("{$LINE_BREAK")
                it.write("\"list\": [")
                it.write(LINE_BREAK)
                track.list.forEachIndexed { i, item ->
                    if (fixFirstPoint && i == 0)
                        // With fixFirstPoint, an extra point at the first item's start time (time
                        // minus duration) is written before it, tagged by its comment text.
                        if(item.duration!=0L)
                            TrackItem(time = item.time - item.duration,
                                lat = item.lat,
                                lon = item.lon).toJson("First fake point!!!".warn).let { json ->
                                outPoint(json)
                            }

                    when {
                        // A point whose time does not increase over the previous one is still
                        // written, but carries a note with the delta in seconds.
                        lastPointTime != 0L -> if (item.time - lastPointTime > 0)
                            outPoint(item.toJson())
                        else {
                            (item.time - lastPointTime).div(1000).let { delta ->
                                outPoint(item.toJson("Wrong time!!! delta = $delta sec."))
                            }
                        }
                        else -> outPoint(item.toJson())
                    }
                    lastPointTime = item.time

                    // The two tests are joined by or, so either one alone adds a marker.
                    if ((minAverageCount != 0 && item.numberOfPoints >= minAverageCount) ||
                        (minIdleTime != 0 && item.duration >= minIdleTime * 1000L)) {
                        //div by 1000 - msec to sec
                        val dStr = toHHmm(item.duration.div(1000).toInt())
                        val shortTimeStr = toShort(item.duration.div(1000).toInt())
                        val timeStrPub = item.time.toRFCWithoutMillisFast
                        markers.add(Marker(
                            LatLon(item.lat,item.lon), "Duration: $dStr (${item.duration.div(1000)} sec.), points: ${item.numberOfPoints}, [$i] uTime: ${item.time}",
                            false, timeStrPub,
                            if (item.duration != 0L) shortTimeStr
                            else item.numberOfPoints.toString()
                        ))
                    }
                }
            // Closes the list array; a comma is only written before "markers" when that section
            // follows, which keeps the closing brace valid.
            it.write(LINE_BREAK+"]")

            if(markers.isNotEmpty()){
                it.write(",$LINE_BREAK")
                it.write("\"markers\": [")
                it.write(LINE_BREAK)

                for (i in markers.indices) {
                    markers[i].let { marker ->
                        val jsonLine = "{ \"latlon\": ${marker.latLon.asJS}, \"name\": \"${marker.name}\", \"symbol\": \"${marker.symbol}\"," +
                                (if(marker.isCircle)" \"variant\": \"circle\"," else "") +
                                " \"time\": \"${marker.time.removeSuffix("Z")}\" }"
                        // The last marker gets no trailing comma.
                        if (i != markers.lastIndex)
                            writer.write("$jsonLine,")
                        else
                            writer.write(jsonLine)
                        writer.write(LINE_BREAK)
                    }
                }
                writer.write("]$LINE_BREAK")
            }
            // The outer object is closed inside use, so the writer is flushed and closed before
            // the toast reports the path.
            it.write("}")
            it.write(LINE_BREAK)
        }

        "Saved file: ${file.absolutePath}".let{
            MainApplication.oneToast(it,true)
            Logs.i(LOG_TAG,it)
        }
    }

    /**
     * Splits seconds into h, m and s and drops leading zero units. Examples: 45 gives "45", 125
     * gives "02:05", 3725 gives "01:02.05" with a dot before the seconds.
     */
    private fun toHHmm(t: Int): String {
        (t % 60).let { s ->
            t.minus(s).div(60).rem(60).let { m ->
                t.minus(m).minus(s).div(3600).let { h ->
                    return if (h == 0 && m == 0)
                        "$s"
                    else if (h == 0)
                        "${"0$m".takeLast(2)}:${"0$s".takeLast(2)}"
                    else
                        "${"0$h".takeLast(2)}:${"0$m".takeLast(2)}.${"0$s".takeLast(2)}"
                }
            }
        }
    }

    /**
     * Shows only the largest non-zero unit. Examples: 3725 gives "1h", 125 gives "2m", 45 gives
     * "45".
     */
    private fun toShort(t: Int): String {
        (t % 60).let { s ->
            t.minus(s).div(60).rem(60).let { m ->
                t.minus(m).minus(s).div(3600).let { h ->
                    return if (h != 0)
                        "${h}h"
                    else if (m != 0)
                        "${m}m"
                    else
                        "$s"
                }
            }
        }
    }

    /**
     * 0 clears the whole table. Any other value removes the points up to it, inclusive.
     */
    fun dbClear(untilTime:Long=0L){
        RDatabase.getInstance(MainApplication.context).transaction {
            if(untilTime==0L)
                delete("TrackSmoothed", null, null)
            else
                delete("TrackSmoothed", "time <= $untilTime", null)
        }
    }

    /**
     * Removes smoothed points and optimize reports from the start of the day that lies days days
     * back up to the end of today, so those days get smoothed again; days 0 clears today only.
     * Send reports are left as they are.
     */
    fun clearForLastNDays(days: Int){
        val exact=TimeX.exact
        val (since, till)=exact.startOfDay.addDay(-days) to exact.endOfDay
        Logs.i("SmoothedTrack","clearForLastNDays: ${since.periodTo(till)}")
        RDatabase.getInstance(MainApplication.context).transaction {
            delete("TrackSmoothed", "time >= ${since.time} AND time <= ${till.time}", null)
            delete("TrackOptimizeReport", "time >= ${since.time} AND time <= ${till.time}", null)
        }
        // Only when earlier days were cleared does getPeriodForSend have to look back before the
        // current day.
        if(days>0)
            SendHelper.priorityOfSendingTrackOfPreviousDays=true
    }

    /**
     * Stores a freshly smoothed list for the day of rawSince and updates that day's optimize
     * report. An empty list only writes a report for a day before the raw track's last day; a
     * changed list replaces stored points from its first differing point; an unchanged list only
     * records lastTimeOfFullOptimize when that is given.
     */
    internal fun dbSave(list: List<TrackItem> /*new track*/, rawSince:TimeX, rawTill:TimeX, lastTimeOfFullOptimize: TimeX){

        val startAndEndOfDay=rawSince.startAndEndOfDay(true)
        // Without a new full-optimize time, the value already stored for the day is kept, or empty
        // when the day has no report.
        val lastFullOptimizedFix=if(lastTimeOfFullOptimize.isNotEmpty())
            lastTimeOfFullOptimize
        else
            RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT lastFullOptimized FROM TrackOptimizeReport " + "WHERE time >= ${startAndEndOfDay.first.time} " + "AND time < ${startAndEndOfDay.second.time}"
            ) { cursor ->
                if (cursor.moveToFirst())
                    TimeX.getAsTimeX(cursor.getLong(0))
                else
                    null
            } ?: TimeX.empty
        if(list.isEmpty()){
            val period=RawTrack.period ?: return
            // The raw track's last day, or any later one, can still receive points, so no report
            // is written for it.
            if(startAndEndOfDay.first>=period.second.startOfDay)
                return
            val timeStr=startAndEndOfDay.first.toRFCWithoutMillisFast.toSQL
            val periodStr=startAndEndOfDay.first.periodTo(startAndEndOfDay.second).toSQL
            // The whole day is marked as the optimized period even though no points were stored.
            RDatabase.getInstance(MainApplication.context).transaction{
                execSQL(
                    "INSERT OR REPLACE INTO TrackOptimizeReport (time, timeStr, lastFullOptimized, optPeriod1, optPeriod2, optPeriodStr) " +
                            "VALUES(${startAndEndOfDay.first.time},$timeStr,${lastFullOptimizedFix.time}," +
                            "${startAndEndOfDay.first.time},${startAndEndOfDay.second.time},$periodStr)"
                )
            }
            return
        }
        // Only stored points between the new list's first and last times are compared.
        dbGetDiffTrack(list, TimeX.getAsTimeX(list.first().time),TimeX.getAsTimeX(list.last().time)).let { subList ->
            if(!subList.isNullOrEmpty()){
                if(subList.size==list.size)
                    Logs.i(LOG_TAG,"dbSave: subList is all new, size = ${subList.size}")
                else
                    Logs.i(LOG_TAG,"dbSave: subList was partially changed, new/old size = ${subList.size}/${list.size}")
                // period of the stored smoothed track to be replaced by subList
                subList.first().let { firstX ->
                    TimeX.getAsTimeX(firstX.time - firstX.duration) to TimeX.getAsTimeX(RTime.getEndOfDay(subList.first().time)).minus(
                        1L
                    )
                }.let { clearRawInPeriod ->
                    Logs.i(LOG_TAG,"dbSave: subList clear period: ${clearRawInPeriod.first.periodFlexToZ(clearRawInPeriod.second)} (${clearRawInPeriod.first.time}-${clearRawInPeriod.second.time})")
                    (RDatabase.getInstance(MainApplication.context).useSelect(
                        "SELECT rawPeriod1, optPeriod1  " +
                                "FROM TrackOptimizeReport " + "WHERE time >= ${startAndEndOfDay.first.time} " + "AND time < ${startAndEndOfDay.second.time}"
                    ) { cursor ->
                        if (cursor.moveToFirst())
                            // Without a report row, Long.MAX_VALUE is used for both starts, so the
                            // minimum picks further down always take the new values.
                            TimeX.getAsTimeX(cursor.getLong(0)) to TimeX.getAsTimeX(cursor.getLong(1))
                        else
                            null
                    } ?: (TimeX.getAsTimeX(Long.MAX_VALUE) to TimeX.getAsTimeX(Long.MAX_VALUE))).let { rawOptPer1 ->
                        RDatabase.getInstance(MainApplication.context).transaction {
                            //delete actual
                            delete(
                                "TrackSmoothed",
                                "time >= ${clearRawInPeriod.first.time} AND time <= ${clearRawInPeriod.second.time}",
                                null
                            )
                            //insert from subList
                            subList.forEach { item ->
                                this.execSQL(
                                    "INSERT INTO TrackSmoothed (time, lat, lon, number, duration) " + "VALUES(${item.time},${item.lat.fr6},${item.lon.fr6},${item.numberOfPoints},${item.duration})"
                                )
                            }
                            // Report starts only move earlier: rawPeriod1 is the earlier of the
                            // stored start and rawSince, optPeriod1 the earlier of the stored
                            // start and the start of the cleared range.
                            val rawPeriod1=if(rawOptPer1.first<rawSince) rawOptPer1.first else rawSince
                            val optPeriod1=if(rawOptPer1.second<clearRawInPeriod.first) rawOptPer1.second else clearRawInPeriod.first
                            val optPeriod2=TimeX.getAsTimeX(list.last().time)
                            this.execSQL(
                                "INSERT OR REPLACE INTO TrackOptimizeReport (time, lastFullOptimized, rawPeriod1, rawPeriod2, rawPeriodStr, optPeriod1, optPeriod2, optPeriodStr) " +
                                        "VALUES(${startAndEndOfDay.first.time},${lastFullOptimizedFix.time}," +
                                        "${rawPeriod1.time},${rawTill.time},${rawPeriod1.periodTo(rawTill).toSQL}," +
                                        "${optPeriod1.time},${optPeriod2.time},${optPeriod1.periodTo(optPeriod2).toSQL})"
                            )
                        }
                    }
                }
            }
            else{
                // Nothing differs from the stored points, so they are left alone.
                Logs.i(LOG_TAG,"dbSave: no changes sublist.size = ${subList?.size}, lastTimeOfFullOptimize = ${lastTimeOfFullOptimize.flexDtz}")
                // Only the time of a full optimize and the raw period are recorded here; the
                // optimized period columns are not part of this write.
                if(lastTimeOfFullOptimize.isNotEmpty()){
                    val timeStr=startAndEndOfDay.first.toRFCWithoutMillisFast.toSQL
                    val rawPeriodStr=rawSince.periodTo(rawTill).toSQL
                    RDatabase.getInstance(MainApplication.context).transaction{
                        execSQL(
                            "INSERT OR REPLACE INTO TrackOptimizeReport (time, timeStr, lastFullOptimized, rawPeriod1, rawPeriod2, rawPeriodStr) " +
                                    "VALUES(${startAndEndOfDay.first.time},$timeStr,${lastTimeOfFullOptimize.time}," +
                                    "${rawSince.time},${rawTill.time},$rawPeriodStr)"
                        )
                    }
                }
            }
        }
    }

    /**
     * Loads the stored points in the given range and returns what subList reports as new or
     * changed, or null.
     */
    private fun dbGetDiffTrack(newList:List<TrackItem>,rawSince:TimeX, rawTill: TimeX):List<TrackItem>?{
        return subList(newList, dbLoad(rawSince,rawTill).list)
    }

    /**
     * Looks back up to 30 s, but not past the start of the day, for stored stays of at least 5
     * minutes built from more than one point. Of at most two such rows, newest first, the
     * assignment runs per row, so the older one wins and its duration is subtracted. Example:
     * fromTime 12:00:00 and a row at 11:59:50 lasting 600000 ms gives 11:49:50. With no row, the
     * result is the window start.
     */
    internal fun dbFindBackNearestStarTime(fromTime: TimeX):TimeX {
        fromTime.startOfDay.let { stOfDay ->
            TimeX.getAsTimeX((fromTime.time - 30000L).coerceAtLeast(stOfDay.time)).let { from ->
                var res = from
                RDatabase.getInstance(MainApplication.context)
                    .useForEach(
                        "SELECT time, duration FROM TrackSmoothed " +
                                "WHERE number > 1 AND  duration >= 300000" +
                                " AND time > ${from.time}" +
                                " AND time <= ${fromTime.time}" +
                                " ORDER BY time DESC LIMIT 2"
                    ) { cursor ->
                        res =
                            TimeX.getAsTimeX(cursor.getLong(0) - if (cursor.isLast) cursor.getInt(1) else 0)
                    }
                return res.also {
                    Logs.i(LOG_TAG, "dbFindBackNearestStarTime: ${it.flexDtz}")
                }
            }
        }
    }


    /**
     * Points with since <= time <= till in time order; limit 0 means no LIMIT clause.
     */
    fun dbLoad(since:TimeX, till:TimeX,limit:Int=0):Track{
        return Track(
            RDatabase.getInstance(MainApplication.context)
                .useList(
                    "SELECT time, lat, lon, number, duration " +
                            "FROM TrackSmoothed " +
                            "WHERE time >= ${since.time} " +
                            "AND time <= ${till.time} " +
                            "ORDER BY time ${
                                if (limit == 0) "" else "LIMIT $limit"
                            }"
                ){ cursor ->
                    TrackItem(
                        time = cursor.getLong(0),
                        lat = cursor.getDouble(1),
                        lon = cursor.getDouble(2),
                        numberOfPoints = cursor.getInt(3),
                        duration = cursor.getLong(4))
                }.toMutableList()
        )
    }


    //\ --------- helper functions --------- /

    private fun subList(newList: List<TrackItem>, oldList: List<TrackItem>):List<TrackItem>?{
        // Returns the part of newList that must replace stored points: null when newList is empty
        // or nothing changed, newList whole when nothing is stored or the first item differs,
        // otherwise the tail from the first differing index.
        Logs.i(LOG_TAG,"subList newList/oldList size: ${newList.size}/${oldList.size}")
        if(newList.isEmpty())
            return null
        if(oldList.isEmpty())
            return newList
        // Equal size and equal summed values are treated as unchanged, which skips the per-item
        // walk.
        if(isSame(newList, oldList))
            return null

        var index=-1
        var str:String
        // Items are paired by index only up to the shorter list's end.
        for(i in 0 .. min(newList.lastIndex,oldList.lastIndex)) {
            (newList[i] to oldList[i]).let { items ->
                str =
                    if (items.first.time != items.second.time) "time," else ""
                // Coordinates differing by at most 9e-6 degrees count as equal.
                if (Math.abs(items.first.lat - items.second.lat) > 9e-6)
                    str += "lat,"
                if (Math.abs(items.first.lon - items.second.lon) > 9e-6)
                    str += "lon,"
                if (items.first.numberOfPoints != items.second.numberOfPoints)
                    str += "num,"
                if (items.first.duration != items.second.duration)
                    str += "dur,"
                // The first index with any difference stops the walk; the listed field names only
                // go to the log.
                if (str != "") {
                    index = i
                    Logs.i(
                        LOG_TAG,
                        "subList diff: [$i/${newList.size}(${oldList.size})]:${str.removeSuffix(",")}"
                    )
                    if(Settings.Main.debugIsDetailedLog.isOn()) {
                        Logs.i(LOG_TAG,"subList new: ${newList[i].subListItemStr}")
                        Logs.i(LOG_TAG,"subList old: ${oldList[i].subListItemStr}")
                        // Detailed logging prints at most 100 pairs from the differing index on,
                        // marking those that differ.
                        min(i+99,min(newList.lastIndex,oldList.lastIndex)).let { imax ->
                            str=""
                            for(i1 in i..imax){
                                newList[i1].subListItemStr.let{ ns->
                                    oldList[i1].subListItemStr.let { os->
                                        str+=
                                            if(ns==os)
                                                "\n_@$i1: $ns"
                                            else
                                                "\n_@$i1: $ns != $os"
                                    }
                                }
                            }
                            Logs.i(LOG_TAG,str)
                        }
                    }
                    break
                }
            }
        }
        // With no differing pair, only extra items count. Example: 10 stored items and 12 new ones
        // with the first 10 equal return items 10 and 11; 12 new against 12 or more stored returns
        // null.
        return if(index==-1)
            if(newList.size<=oldList.size)
                null
            else
                newList.subList(oldList.size,newList.size)
        else if(index==0)
            newList
        else
            newList.subList(index,newList.size)
    }

    /**
     * Compact one-line form of a point for the diff log; count and duration are left out when
     * zero.
     */
    private val TrackItem.subListItemStr:String
        get() {
            return "[${this.lat.fr6},${this.lon.fr6}]," +
                    "t=${this.time}(${this.time.flexDt})" +
                    (if (this.numberOfPoints == 0) ""
                    else ",n=${this.numberOfPoints}") +
                    (if (this.duration == 0L) ""
                    else ",d=${this.duration}(${this.duration.dhms})")
        }

    private fun isSame(
        newList: List<TrackItem>,
        oldList: List<TrackItem>
    ) = newList.size==oldList.size && newList.hash ==oldList.hash

    /**
     * Sums the rounded coordinates, times, counts and durations of all items into one string, so
     * item order has no effect.
     */
    private val List<TrackItem>.hash:String
    get() {
        var lat=0.0
        var lon=0.0
        var time=0L
        var numberOfPoints=0L
        var duration=0L
        this.forEach { lat+=it.lat.round5;lon+=it.lon.round5;time+=it.time;numberOfPoints+=it.numberOfPoints;duration+=it.duration }
        return "$lat:$lon:$time:$numberOfPoints:$duration"
    }

    /**
     * Newest lastFullOptimized value of all days' reports, formatted, or "---" when no report
     * exists.
     */
    val lastFullSmoothTime:String
        get() {
            val time=RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT lastFullOptimized FROM TrackOptimizeReport " +
                    "ORDER BY lastFullOptimized DESC LIMIT 1"){ cursor ->
                if (cursor.moveToFirst())
                    cursor.getLong(0)
                else
                    null
            }
            return time?.let { it.flexDt }?:"---"
        }
}
