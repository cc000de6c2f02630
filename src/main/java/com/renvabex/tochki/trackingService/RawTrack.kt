/*
 * Manages raw location points in the TrackDebug table: it reports the stored time span, loads
 * half-open time windows as TrackItem lists, exports them to per-day JSON files and deletes old
 * rows. Export runs from a public saveToFiles overload, which turns days into millisecond bounds,
 * to the private saveToFiles, which empties the tracks folder and then calls dbLoad and saveToFile
 * for each 24-hour step. debugSaveTrackFromJson goes the other way and writes points parsed from a
 * JSON file back into TrackDebug. Each database call gets its connection from
 * RDatabase.getInstance with the application context.
 */
package com.renvabex.tochki.trackingService

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.datePrefix
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.optimiser.optimiser2.TrackItem
import com.renvabex.tochki.util.log.Logs
import unnamed.FileIO
import java.io.File

object RawTrack {

    /**
     * Zero, the default, empties TrackDebug only and leaves Track and TrackFromServer as they are;
     * any other value removes rows with time at or before it from all three tables in one
     * transaction.
     */
    fun dbClear(untilTime: Long = 0L) {
        RDatabase.getInstance(MainApplication.context).transaction {
            if (untilTime == 0L) {
                execSQL("DELETE FROM TrackDebug")

            } else {
                execSQL("DELETE FROM TrackDebug WHERE time <= $untilTime")
                execSQL("DELETE FROM Track WHERE time <= $untilTime")
                execSQL("DELETE FROM TrackFromServer WHERE time <= $untilTime")
            }
        }
    }

    // field names are read by Gson, so "a" stays as the JSON key
    data class TrackItemFile (
        @SerializedName("latlon") var latLon: List<Double>,
        @SerializedName("t") var timeUnix: Long,
        var time: String?,
        var a: Double
    )

    fun debugSaveTrackFromJson() {
        // шукам файл
        val trFileName = "tr_230629.json"
        val trFile = FileUtils.getFile(10, trFileName, false)

        // читаем
        val trFileStr = trFile.readText()

        // парсим
        val tracks = mutableListOf<TrackItemFile>()
        /**
         * Each line is parsed on its own, so the file must hold one point object per line; lines
         * without "latlon", such as array brackets, are skipped.
         */
        trFileStr.lines().forEach {
            if (it.contains("latlon")) {
                // Drops the comma that separates array elements so that the line is a single JSON
                // object Gson can read.
                val line = it.removeSuffix(",")
                val trackItem = Gson().fromJson(line, TrackItemFile::class.java)
                if (trackItem != null) {
                    tracks.add(trackItem)
                }
            }
        }

        /**
         * first() throws if no line was parsed, so an empty or unmatched file stops here before
         * any delete.
         */
        val time = tracks.first().timeUnix
        var t = TimeX.getAsTimeX(time)
        /**
         * The calendar day of the first point sets the range that is cleared in four tables, with
         * both ends inclusive; points from other days are still inserted below.
         */
        var a = t.startAndEndOfDay()
        val startTime = a.first
        val nextTime = a.second

        // сохраняем в БД
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("DELETE FROM TrackDebug WHERE time >= ${startTime.time} AND time <= ${nextTime.time}")
            execSQL("DELETE FROM TrackSmoothed WHERE time >= ${startTime.time} AND time <= ${nextTime.time}")
            execSQL("DELETE FROM TrackOptimizeReport WHERE time >= ${startTime.time} AND time <= ${nextTime.time}")
            execSQL("DELETE FROM TrackSendReport WHERE time >= ${startTime.time} AND time <= ${nextTime.time}")

            // INSERT OR REPLACE lets a row clash replace the old row rather than fail; gps, spd
            // and src get fixed values, and latLon needs at least two elements or indexing throws.
            val sth = this.compileStatement("INSERT OR REPLACE INTO TrackDebug (timeStr, acc, gps, lat, lon, spd, src, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
            tracks.forEach {
                sth.bindString(1, it.timeUnix.dtz)
                sth.bindDouble(2, it.a)
                sth.bindLong(3, 1L)
                sth.bindDouble(4, (it.latLon)[0])
                sth.bindDouble(5, (it.latLon)[1])
                sth.bindDouble(6, 1.1234)
                sth.bindLong(7, 6L)
                sth.bindLong(8, it.timeUnix)
                sth.executeInsert()
            }
        }

        Logs.i("File", "File")
    }

    /**
     * Two queries give the earliest and latest TrackDebug times; both hit the same table, so they
     * are null together when it is empty.
     */
    val period: Pair<TimeX,TimeX>? get() {
        val periodFrom = RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM TrackDebug ORDER BY time LIMIT 1") {
            TimeX.getAsTimeX(it.getLong(0))
        }

        val periodTo = RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM TrackDebug ORDER BY time DESC LIMIT 1") {
            TimeX.getAsTimeX(it.getLong(0))
        }

        return if (periodFrom != null && periodTo != null) Pair(periodFrom, periodTo) else null
    }

    val periodStr: String get() {
        val period = this.period
        // Yields "-" when TrackDebug has no rows.
        return period?.first?.periodTo(period.second) ?: "-"
    }

    fun deleteFileInLogsFolder() {
        val f = FileUtils.getFile(5, "trackDebug.gpx", false)
        if (f.exists()) f.delete()
    }

    /**
     * With the default empty TimeX this returns the latest time in the whole table; otherwise it
     * returns the latest time within that day, or null when the day has no points.
     */
    fun getTimeEnd(startOfDay: TimeX = TimeX.empty): TimeX? {
            return if (startOfDay.isEmpty()) {
                RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM TrackDebug ORDER BY time DESC LIMIT 1") {
                    TimeX.getAsTimeX(it.getLong(0))
                }
            } else {
                // The window runs from startOfDay up to, but not including, the next midnight.
                val next = startOfDay.addDay()
                RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM TrackDebug WHERE time >= ${startOfDay.time} AND time < ${next.time} ORDER BY time DESC LIMIT 1") {
                    TimeX.getAsTimeX(it.getLong(0))
                }
            }
    }

    /**
     * Unlike getTimeEnd, a given day sets only a lower bound, so an empty day returns the first
     * point of a later day.
     */
    fun getTimeStart(startOfDay: TimeX = TimeX.empty): TimeX? {
        return if (startOfDay.isEmpty()) {
            RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM TrackDebug ORDER BY time LIMIT 1") {
                TimeX.getAsTimeX(it.getLong(0))
            }
        } else {
            RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM TrackDebug WHERE time >= ${startOfDay.time} ORDER BY time LIMIT 1") {
                TimeX.getAsTimeX(it.getLong(0))
            }
        }
    }

    /**
     * Rows past this count in one window are not returned; because rows are sorted by time, the
     * latest points of a busy day are the ones lost.
     */
    private const val MAX_RAW_TRACK_SIZE_PER_DAY = 45000

    /** Получает трек из БД для заданного дня*/
    fun dbLoad(since: TimeX, till: TimeX): List<TrackItem> {

        // Window is half-open: since is included and till is not, so consecutive 24-hour windows
        // never load the same point twice.
        val sql = "SELECT time, lat, lon, acc, spd FROM TrackDebug WHERE time >= ${since.time} AND time < ${till.time} ORDER BY time LIMIT $MAX_RAW_TRACK_SIZE_PER_DAY"
        val trackList = mutableListOf<TrackItem>()
        RDatabase.getInstance(MainApplication.context).use {
            val cursor = this.rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val time = cursor.getLong(0)
                val lat = cursor.getDouble(1)
                val lon = cursor.getDouble(2)
                // Accuracy and speed are read as Float, while time, lat and lon keep full
                // precision.
                val acc = cursor.getFloat(3)
                val spd = cursor.getFloat(4)

                trackList += TrackItem(time, acc, spd, lat, lon)
            }
            cursor.close()
        }
        return trackList
    }

    fun dbGetLastLatLon(): LatLon? {
        return RDatabase.getInstance(MainApplication.context).useSelect("SELECT lat, lon FROM TrackDebug ORDER BY time DESC LIMIT 1") {
            LatLon(it.getDouble(0), it.getDouble(1))
        }
    }

    fun saveToFiles(daysBack: Int): List<File>? {
        val startOfDay = RTime.startOfDay(RTime.exact)
        // Example: daysBack 2 covers from the start of the day before yesterday to the end of
        // today, which is three day windows.
        val timeFrom = startOfDay - daysBack * 86400000L
        val timeTill = RTime.endOfDay(startOfDay)
        return saveToFiles(timeFrom, timeTill)
    }

    fun saveToFiles(fromDay: Int, toDay: Int): List<File>? {
        // Both zero means the whole table, widened to the start of the first point's day and the
        // end of the last point's day.
        if (fromDay == 0 && toDay == 0) { // всё что есть в БД
            val period = dbGetTrackInterval() ?: return null
            val timeFrom = RTime.startOfDay(period.first)
            val timeTo = RTime.endOfDay(period.second)
            return saveToFiles(timeFrom, timeTo)
        } else {
            // A null from RTime.periodFromDays makes this return null with no files touched.
            val period = RTime.periodFromDays(fromDay, toDay) ?: return null
            val (timeFrom, timeTo) = period
            return saveToFiles(timeFrom, timeTo)
        }
    }

    /**
     * The tracks folder is emptied first, so old exports are removed even when no day has points
     * and the result is empty.
     */
    private fun saveToFiles(from: Long, till: Long): List<File> {

        val outFiles = ArrayList<File>()
        var f: File?

        clearTracksDir()

        var curTime = from
        while (curTime < till) {

            val timeFirst = TimeX.getAsTimeX(curTime)
            // Windows step by exactly 86400000 ms from from, so each file covers 24 hours counted
            // from that start.
            val timeLast = TimeX.getAsTimeX(curTime + 86400000L)

            val oneDayTrack = dbLoad(timeFirst, timeLast)

            // Days with no points produce no file and no list entry.
            if (oneDayTrack.isNotEmpty()) {
                // The file name comes from the window start, giving one tr_ file per day that has
                // points.
                f = saveToFile(oneDayTrack, "tr_${curTime.datePrefix}", skipDVA = true)
                outFiles.add(f)
            }

            curTime += 86400000L
        }

        return outFiles
    }

    fun saveToFile(list: List<TrackItem>, fileName: String, postFix: String = "", fixFirstPoint: Boolean = false, skipDVA: Boolean = false): File {
        val fileTrack = FileUtils.getFilePath(FileUtils.TRACKS, fileName)
        // The path is resolved in the TRACKS folder and FileIO.saveJSON writes the list and
        // returns the file.
        return FileIO.saveJSON(list, fileTrack, postFix, fixFirstPoint, skipDVA)
    }

    fun clearTracksDir() {
        FileUtils.clearDir(FileUtils.TRACKS)
    }

    private fun dbGetTrackInterval(): Pair<Long, Long>? {
        val timeFrom = RDatabase.getInstance(MainApplication.context).useSelectDef(0L, "SELECT time FROM TrackDebug ORDER BY time LIMIT 1") {
            it.getLong(0)
        }
        val timeTill = RDatabase.getInstance(MainApplication.context).useSelectDef(0L, "SELECT time FROM TrackDebug ORDER BY time DESC LIMIT 1") {
            it.getLong(0)
        }
        // useSelectDef gives 0L when there is no row, so a zero on either end is treated as an
        // empty table and yields null.
        return if (timeFrom != 0L && timeTill != 0L) Pair(timeFrom, timeTill) else null

    }

}
