/*
 * Writes a track of TrackItem points to a JSON file beside a source file, as an object with a list
 * array and an optional markers array. Points are serialized by TrackItem.toJson and joined by a
 * local helper that inserts the commas. Markers are gathered in the same pass for points whose
 * duration or point count reaches a threshold. If none qualify and the track has at most 60
 * points, its inner points become circle markers instead. toHHmm and toShort turn millisecond
 * durations into marker labels.
 */
package unnamed

import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.optimiser.optimiser2.TrackItem
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.log.Logs

import java.io.File
import com.renvabex.tochki.util.RTime.seconds

object FileIO {

    data class Marker(
        var latLon: LatLon,
        var name: String = "",
        var isCircle: Boolean = false,
        var time: String = "",
        var symbol: String = ""
    )

    data class Track(
        val list: List<TrackItem>,
        var markers: MutableList<Marker>? = null
    )

    private const val LINE_BREAK = "\r\n"
    private const val JSON_SAVE_MIN_AVERAGE_COUNT_MARKERS: Int = 0
    private const val MIN_IDLE_TIME_IN_MILLIS: Long = 120_000 // 2 min

    fun saveJSON(list: List<TrackItem>, filePath: String, postfix: String, fixFirstPoint: Boolean = false, skipDVA: Boolean = false): File {
        // A point-count threshold of 0 turns that rule off, so with the 120000 ms idle threshold
        // only stays of at least two minutes become markers.
        return saveJSON(Track(list), filePath, postfix, fixFirstPoint, JSON_SAVE_MIN_AVERAGE_COUNT_MARKERS, MIN_IDLE_TIME_IN_MILLIS, skipDVA)
    }

    fun saveJSON(
        track: Track, filePath: String, postfix: String,
        fixFirstPoint: Boolean = false,
        minAverageCount: Int = 0, minIdleTime: Long = MIN_IDLE_TIME_IN_MILLIS,
        skipDVA: Boolean = false
    ): File {
        val srcFile = File(filePath)
        // The output keeps the source directory and name without extension, plus postfix and
        // .json, e.g. /data/t.gpx with postfix _opt gives /data/t_opt.json; a path with no parent
        // throws.
        var path: String = "${srcFile.parent!!}/${srcFile.nameWithoutExtension}$postfix.json"

        val f = File(path)
        if (f.exists()) {
            f.delete()
        }

        f.createNewFile()
        f.bufferedWriter().use { out ->
            if ((minAverageCount != 0 || minIdleTime != 0L) && track.markers == null) {
                track.markers = ArrayList()
            }
            out.write("{$LINE_BREAK")
            out.write("\"list\": [")
            out.write(LINE_BREAK)

            var i = 0

            // writes a point, separating it from the previous one
            fun outPoint(s: String) {
                // i counts every written point, the fake first one included, so only the very
                // first entry goes without a leading comma.
                if (i == 0) {
                    out.write(s)
                } else {
                    out.write(",${LINE_BREAK}$s")
                }
                i++
            }

            track.list.forEachIndexed { index, trackItem ->
                if (fixFirstPoint && index == 0) { // first point: add a fake point at the start of its duration
                    // With fixFirstPoint, the first point's position is also written at its time
                    // minus its duration, marking where that stay began; a zero duration adds
                    // nothing.
                    if (trackItem.duration != 0L) {
                        outPoint(TrackItem(trackItem.time - trackItem.duration, lat = trackItem.lat, lon = trackItem.lon)
                            .toJson(("First fake point!!!").warn, skipDVA = skipDVA))
                    }
                }
                outPoint(trackItem
                    .toJson( // fill Durations
                        prevPointForBearing = if (index == 0) null else track.list[index - 1] ,
                        skipDVA = skipDVA
                    ))
                if (!skipDVA) {
                    // && binds tighter than ||, so either enabled threshold alone is enough; e.g.
                    // a 150000 ms stay under the default idle limit gets name 02:30 and symbol 2m,
                    // while a zero-duration item shows its point count plus *.
                    if (minAverageCount != 0 && trackItem.numberOfPoints >= minAverageCount || minIdleTime != 0L && trackItem.duration >= minIdleTime) {
                        val hhmm = toHHmm(trackItem.duration)
                        val shortDuration = toShort(trackItem.duration)
                        val  debugHhmmName = "Duration: ${hhmm} (${trackItem.duration.seconds} sec.), points: ${trackItem.numberOfPoints}, [$index] uTime: ${trackItem.time}"
                        track.markers!!.add(Marker(LatLon(trackItem.lat, trackItem.lon), debugHhmmName, false, RTime.toRFCWithoutMillis(trackItem.time), if (trackItem.duration != 0L) shortDuration else "${trackItem.numberOfPoints}${if (trackItem.numberOfPoints != 0) "*" else ""}"))
                    }
                }
            }
            out.write(LINE_BREAK + "]")

            // end <list>
            if (track.markers == null || track.markers!!.isEmpty()) {
                // Runs only when no marker was collected; first and last points are skipped and
                // the rest become circle markers named by index and time.
                if (track.list.size <= 60) { // debug: mark the intermediate points of short tracks
                    val markers = ArrayList<Marker>()

                    track.list.forEachIndexed { index, trackItem ->
                        if (index > 0 && index < track.list.lastIndex) {
                            markers.add(Marker(LatLon(trackItem.lat, trackItem.lon), "$index, uTime: ${trackItem.time}", true, RTime.toRFCWithoutMillis(trackItem.time).removeSuffix("Z")))
                        }
                    }
                    track.markers = markers
                }
            }
            //  Write markers
            if (track.markers != null && !track.markers!!.isEmpty()) {
                out.write(",".plus(LINE_BREAK) + "\"markers\": [")
                out.write(LINE_BREAK)
                track.markers!!.forEachIndexed { index, marker ->
                    val item = "{ \"latlon\": ${marker.latLon.asJS}, \"name\": \"${marker.name}\", \"symbol\": \"${marker.symbol}\",${if (marker.isCircle) " \"variant\": \"circle\"," else ""} \"time\": \"${marker.time.removeSuffix("Z")}\" }"
                    // Every marker but the last is followed by a comma, so the array has no
                    // trailing comma.
                    if (index != track.markers!!.lastIndex) {
                        out.write("${item},")
                    } else {
                        out.write(item)
                    }
                    out.write(LINE_BREAK)
                }
                out.write("]" + LINE_BREAK)
            }

            out.write("}")
            out.write(LINE_BREAK)
        }

        Logs.i("FileIO", "Saved file: " + f.absolutePath)
        return f
    }

    fun toHHmm(millis: Long): String {
        val seconds: Long = millis / 1000

        val s = seconds % 60
        val mmm = (seconds - s) / 60 % 60
        // Subtracting the minute count rather than minute seconds still floors to whole hours,
        // since 59 times the minutes stays below 3600.
        val h = (seconds - mmm - s) / 3600
        val h2 = "0$h".takeLast(2)
        val mm2 = "0$mmm".takeLast(2)
        val ss2 = "0$s".takeLast(2)
        // Under a minute only unpadded seconds are shown, under an hour mm:ss, otherwise hh:mm.ss
        // with a dot, e.g. 3725000 ms gives 01:02.05.
        return if (h == 0L && mmm == 0L) {
            "$s"
        } else if (h == 0L) {
            "${mm2}:$ss2"
        } else {
            "${h2}:$mm2.$ss2"
        }
    }

    fun toShort(millis: Long): String {
        val seconds: Long = millis / 1000
        val s = seconds % 60
        val mmm = (seconds - s) / 60 % 60
        val h = (seconds - mmm - s) / 3600
        // Only the largest nonzero unit is kept: 3725000 ms gives 1h, 150000 gives 2m, 45000 gives
        // 45.
        return if (h != 0L) {
            "$h" + "h"
        } else if (mmm != 0L) {
            "$mmm" + "m"
        } else {
            "$s"
        }
    }
}
