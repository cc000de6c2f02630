/*
 * Logs app pauses to the AppWorkHistory table and reads that history back. Pauses are written with
 * stateCode 1, the code that the pause-frequency check filters on, while the journal lists the
 * latest rows of every state, oldest first. The frequency check records when it ran, and canCheck
 * allows the next check only five minutes later. dbClear trims rows up to a given time.
 */
package com.renvabex.tochki.app

import android.os.SystemClock

import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.RTime

import kotlin.math.abs

object AppState {
    /**
     * Stays 0 until the first check, so canCheck returns true once the device has been up five
     * minutes.
     */
    private var lastCheckRealTime: Long = 0L

    /**
     * The duration is read as milliseconds by checkAppPausedTooOften, and stateCode 1 is what
     * makes its query pick the row up.
     */
    fun dbWriteAppPause(duration: Long) {
        val exact = RTime.exact
        val cTime = RTime.getDtz(exact)
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("INSERT INTO AppWorkHistory (" +
                    "time, timeStr, state, stateCode, duration" +
                    ") VALUES (?, ?, ?, ?, ?)", arrayOf(exact, cTime, "APP_PAUSE", 1, duration))
        }
    }

    /**
     * Fetches the newest rows by rowid and walks them backwards, so the text runs oldest first,
     * each entry starting with a newline. For example, rows 5, 6 and 7 come back as 7, 6, 5 and
     * are printed as 5, 6, 7. An empty result gives "none".
     */
    fun dbGetJournal(numberOfItems : Int = 7) : String {
        data class Item(val time: Long, val state: String, val duration: Long)

        val query = "SELECT time, state, duration FROM AppWorkHistory ORDER BY rowid DESC LIMIT $numberOfItems"
        val lst = mutableListOf<Item>()
        RDatabase.getInstance(MainApplication.context).use {
            val cu = rawQuery(query, null)
            while (cu.moveToNext()) {
                val time = cu.getLong(0)
                val dbStatus = cu.getString(1)
                val duration = cu.getLong(2)
                lst.add(Item(time, dbStatus, duration))
            }
            cu.close()
        }
        if (lst.isEmpty()) return "none"
        var journal = ""
        for (i in lst.indices.reversed()) {
            val status = lst[i].state
            val time: String = RTime.toStringShortDateMediumTime(lst[i].time)
            val duration = RTime.getDHMS(lst[i].duration)
            journal += "\n$time $status $duration"
        }
        return journal
    }

    fun checkAppPausedTooOften(): Boolean {
        // Recorded before any early return, so canCheck throttles even when no pauses exist.
        lastCheckRealTime = SystemClock.elapsedRealtime()
        data class Item(val time: Long, val duration: Long)

        val startOfDay = RTime.getStartOfDay(RTime.exact)
        val daySpan0 = 86400000L
        // Reads at most 50 pauses since the start of yesterday, ordered by rowid; the loop's early
        // stop assumes insertion order matches time order.
        val queryDB = "SELECT time, duration FROM AppWorkHistory WHERE stateCode = 1 AND time > ${startOfDay - daySpan0} ORDER BY rowid DESC LIMIT 50"
        val lst_pauses = mutableListOf<Item>()
        RDatabase.getInstance(MainApplication.context).use {
            val cu = rawQuery(queryDB, null)
            while (cu.moveToNext()) {
                val timePause = cu.getLong(0)
                val durationPause = cu.getLong(1)
                lst_pauses.add(Item(timePause, durationPause))
            }
            cu.close()
        }
        if (lst_pauses.isEmpty()) {
            return false
        }

        // limit time range
        val cTime = RTime.exact
        val dayHoursFrom = 10L
        // Before 10:00 the window reaches 12 hours before the start of today; from 10:00 on it
        // covers only the last three hours.
        val timeFrom = if ((cTime-startOfDay)/3600000L < dayHoursFrom) startOfDay - 12L*3600000L else cTime - 3L*3600000L

        var lastRecordTime = 0L
        var sumDuration = 0L
        // The newest pause always counts. Each older one counts only if it lasts over 2 min and
        // lies within 1 h of the previous row visited, counted or not, and the loop stops at the
        // first row before timeFrom. For example, at 15:00 with pauses at 14:50 (3 min), 14:20 (4
        // min), 13:50 (1 min) and 13:30 (5 min), the total is 3 + 4 + 5 = 12 min, the 1-minute
        // pause is skipped, and the result is true.
        for (pi in lst_pauses) {
            if (pi.time < timeFrom) break
            if (lastRecordTime == 0L) {
                // It is the last pause record
                sumDuration = pi.duration
            }
            else {
                // Check the intervals and duration limits between pause records
                val minPauseDuration = 2*60000L
                val maxIntervalBetweenPauses = 1*3600000L

                if (pi.duration > minPauseDuration
                    && abs(lastRecordTime - pi.time) <= maxIntervalBetweenPauses) {

                    sumDuration += pi.duration
                }
            }
            lastRecordTime = pi.time
        }

        val minPausesSession = 10*60000L
        return sumDuration >= minPausesSession
    }

    fun canCheck(): Boolean {
        return SystemClock.elapsedRealtime() - lastCheckRealTime >= 5*60000L
    }

    fun dbClear(untilTime: Long) {
        RDatabase.getInstance(MainApplication.context).transaction {
            // Deletes rows of every state, not only pauses.
            val query = "DELETE FROM AppWorkHistory WHERE time <= $untilTime"
            execSQL(query)
        }
    }
}
