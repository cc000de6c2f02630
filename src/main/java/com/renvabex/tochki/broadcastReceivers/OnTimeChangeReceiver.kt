/*
 * Records each clock or time-zone change as a row in the TimeChangeLog table, then reads that
 * table back as text or uploads it. The Android receiver hands a broadcast with no "time-zone"
 * extra to MainApplication.checkTime and passes any other one to the companion onReceive. That
 * method takes a snapshot of the exact, server, GPS, elapsed and local clocks plus the auto-time
 * settings, inserts one row and then requests a visit-plan update. dbGetLog, saveToFile and
 * ifWasChangesToday only read the table, while netSendToServer uploads rows newer than a stored
 * mark and is throttled by two companion fields shared across calls.
 */
package com.renvabex.tochki.broadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.RTime.dtzOrEmpty
import com.renvabex.tochki.util.RTime.flexDtz
import com.renvabex.tochki.util.RTimeGPS
import com.renvabex.tochki.util.anyBit
import com.renvabex.tochki.util.bindStringOrNull
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.warnIf
import java.io.File
import java.util.Calendar

class OnTimeChangeReceiver: BroadcastReceiver() {
    companion object {
        private const val LOG_TAG = "OnTimeChangeReceiver"

        /**
         * Floor of the upload back-off in milliseconds; sPeriodOfSend starts here and returns here
         * after every successful send.
         */
        private const val MIN_PERIOD_OF_SEND = 30_000L

        /**
         * Elapsed-realtime moment before which netSendToServer returns at once; the starting 0
         * lets the first call through.
         */
        private var sNextRealTimeToSend = 0L
        private var sPeriodOfSend = MIN_PERIOD_OF_SEND


        /**
         * A non-null intent supplies the action name and new zone from the broadcast; a null
         * intent means a clock shift of dMillis and produces a synthetic action such as "*shift …"
         * with no zone. Both paths write exactly one row.
         */
        fun onReceive(intent: Intent?, dMillis: Long) {
            // Done before any RTime value below is read or formatted, so they are computed after
            // the reset.
            RTime.resetCalendarCache()

            val (act, tz) = if (intent != null) {
                val action = intent.action
                val newTZ = intent.getStringExtra("time-zone")

                val newTime = Calendar.getInstance().time
                val serverTime = RTime.fromServer.dtzOrEmpty

                Logs.w(LOG_TAG, "action: $action, newTimeZone: $newTZ, newTime: $newTime, serverTime: $serverTime")
                Pair(action, newTZ)
            } else {
                val action = "*shift ${RTime.getDHMSSigned(dMillis)}"
                val newTime = Calendar.getInstance().timeInMillis

                Logs.w(LOG_TAG, "action: $action, newTime: ${newTime.dtz}, " +
                        "serverTime: ${RTime.fromServer.dtzOrEmpty}, " +
                        "delta: ${dMillis / 1000} sec")
                Pair(action, null)
            }

            // These values are read after the logging above, so they reflect the clock state at
            // insert time.
            val timeExact = RTime.exact
            val timeServer = RTime.fromServer
            val timeGPS = RTimeGPS.time
            val sysRealTime = SystemClock.elapsedRealtime()
            val timeLocal = Calendar.getInstance().timeInMillis
            // Zone offset in milliseconds at the current instant, daylight saving included; a
            // UTC+3 zone gives 10_800_000.
            val offsetTZ = Calendar.getInstance().let {
                it.timeZone.getOffset(it.timeInMillis).toLong()
            }
            val autoTime = Settings.readGlobal("auto_time")
            val autoTimeZone = Settings.readGlobal("auto_time_zone")
            val airMode = Settings.readGlobal("airplane_mode_on")
            val devEnabled = Settings.readGlobal("development_settings_enabled")

            // Bit 0 is auto_time and bit 1 is auto_time_zone, with a missing setting counted as 0;
            // both on gives 1 + 1*2 = 3, which flagsToString shows as "auto: time, TZ".
            val flags = (autoTime ?: 0) + (autoTimeZone ?: 0) * 2L

            Logs.i(LOG_TAG, "AUTO_TIME = $autoTime, AUTO_TIME_ZONE = $autoTimeZone, " +
                    "AIRPLANE_MODE_ON = $airMode, DEVELOPMENT_SETTINGS_ENABLED = $devEnabled")

            RDatabase.getInstance(MainApplication.context)
            .transaction {
                // The fourteen placeholders are bound in the column order listed; OR REPLACE
                // overwrites an existing row when a uniqueness constraint of the table is hit.
                val stmt = compileStatement(
                    "INSERT OR REPLACE INTO TimeChangeLog (timeExact, timeServer, timeGPS, " +
                            "sysRealTime, timeLocal, offsetTZ, delta, " +
                            "timeExactStr, timeServerStr, timeGPSStr, timeLocalStr, actionName, " +
                            "actionTZ, flags) VALUES (?, ?, ?, ?, ?, ?, " +
                            "?, ?, ?, ?, ?, ?, ?, ?)")

                stmt.bindLong(1, timeExact)
                stmt.bindLong(2, timeServer)
                stmt.bindLong(3, timeGPS)
                stmt.bindLong(4, sysRealTime)
                stmt.bindLong(5, timeLocal)
                stmt.bindLong(6, offsetTZ)
                stmt.bindLong(7, dMillis)
                stmt.bindString(8, timeExact.dtz)
                stmt.bindString(9, timeServer.dtzOrEmpty)
                stmt.bindString(10, timeGPS.dtzOrEmpty)
                stmt.bindString(11, timeLocal.dtz)
                // Strips the platform prefix, so "android.intent.action.TIMEZONE_CHANGED" is
                // stored as "TIMEZONE_CHANGED"; a synthetic "*shift" name has no prefix and is
                // kept whole.
                stmt.bindStringOrNull(12, act?.replace("android.intent.action.", ""))
                stmt.bindStringOrNull(13, tz)
                stmt.bindLong(14, flags)

                stmt.executeInsert().also { stmt.close() }
            }

            // Runs after the row is committed, so anything it does can already see the new entry.
            MainApplication.onUpdateVisitPlan(true)
        }


        data class Row(
            val timeExact: Long,
            val timeServer: Long,
            val timeGPS: Long,
            val timeLocal: Long,
            val action: String,
            val timeZone: String?,
            val delta: Long,
            val flags: Long
        )

        /**
         * Decodes the two bits written by the companion onReceive; flags 2 gives "auto: TZ", and 0
         * gives an empty string.
         */
        fun flagsToString(flags: Long): String {
            val autoTime = flags.anyBit(0b01L)
            val autoTimeZone = flags.anyBit(0b10L)

            return if (autoTime && autoTimeZone) "auto: time, TZ"
                    else if (autoTime && !autoTimeZone) "auto: time"
                    else if (!autoTime && autoTimeZone) "auto: TZ"
                    else ""   // or 'manually set time & TZ'
        }

        /**
         * Takes the newest `limit` rows by rowID, then reverses them so the oldest line comes
         * first. Every line is prefixed with a newline, so non-empty output starts with "\n"; an
         * empty table gives "none".
         */
        fun dbGetLog(limit: Int): String {
            val query = "SELECT timeExact, timeServer, timeGPS, timeLocal, actionName, actionTZ, " +
                        "delta, flags FROM TimeChangeLog ORDER BY rowID DESC " +
                        "LIMIT $limit"

            val journal: MutableList<Row> = mutableListOf()

            RDatabase.getInstance(MainApplication.context).use {
                val cursor = rawQuery(query, null)
                while (cursor.moveToNext()) {
                    val dateOne = Row(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getLong(2),
                        cursor.getLong(3),
                        cursor.getString(4),
                        if (cursor.isNull(5)) null else cursor.getString(5),
                        cursor.getLong(6),
                        cursor.getLong(7)
                    )
                    journal.add(dateOne)
                }
                cursor.close()
            }

            if (journal.isEmpty()) return "none"

            // Oldest entry first
            return journal.asReversed().fold("") { s, it ->
                val noData = it.timeServer == 0L && it.timeGPS == 0L
                val timeZone = if (it.timeZone == null) "" else " - ${it.timeZone}"
                val backBit = flagsToString(it.flags)

                "$s\n${RTime.toStringShortDateMediumTime(it.timeExact).warnIf(noData)} new: " +
                        "${it.timeLocal.flexDtz} (${it.action}$timeZone) $backBit"
            }
        }

        /**
         * True when at least one row has timeExact at or after the start of the day that contains
         * RTime.exact.
         */
        fun ifWasChangesToday(): Boolean {
            val timeExact = RTime.exact

            return RDatabase.getInstance(MainApplication.context)
                            .isRowExists("TimeChangeLog", "timeExact >= ${RTime.startOfDay(timeExact)}")
        }

        /**
         * Writes one line per row in the same layout as dbGetLog, but ordered by timeExact rather
         * than rowID, and optionally limited to today. The writer closes even if the query throws.
         */
        fun saveToFile(file: File, todayOnly: Boolean) {
            val timeExact = RTime.exact
            val since = if (todayOnly) " WHERE timeExact >= ${RTime.startOfDay(timeExact)}" else ""
            val query = "SELECT timeExact, timeServer, timeGPS, timeLocal, actionName, actionTZ, " +
                        "delta, flags FROM TimeChangeLog$since " +
                        "ORDER BY timeExact"

            file.bufferedWriter().use { writer ->
                RDatabase.getInstance(MainApplication.context)
                .use {
                    val cursor = rawQuery(query, null)
                    while (cursor.moveToNext()) {
                        val dateOne = Row(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getLong(2),
                            cursor.getLong(3),
                            cursor.getString(4),
                            if (cursor.isNull(5)) null else cursor.getString(5),
                            cursor.getLong(6),
                            cursor.getLong(7)
                        )

                        val noData = dateOne.timeServer == 0L && dateOne.timeGPS == 0L
                        val timeZone = if (dateOne.timeZone == null) "" else " - ${dateOne.timeZone}"
                        val backBit = flagsToString(dateOne.flags)

                        writer.write("${RTime.toStringShortDateMediumTime(dateOne.timeExact).warnIf(noData)} new: ${dateOne.timeLocal.flexDtz} (${dateOne.action}$timeZone) $backBit\n")
                    }
                    cursor.close()
                }
            }
        }

        data class TimeRecord(
            val timeExact: Long,
            val timeLocal: Long,
            val actionName: String?,
            val actionTZ: String?,
            val delta: Long,
            val offsetTZ: Long,
            val flags: Long
        )

        /**
         * Collects rows newer than the last acknowledged timeExact and sends them in one batch.
         * The callback moves the mark forward on success or doubles the wait on failure, and both
         * outcomes set the next allowed send time.
         */
        fun netSendToServer() {
            // Ограничения на слишком частые запросы
            if (SystemClock.elapsedRealtime() < sNextRealTimeToSend) return

            // Получение даты последней отправленной записи
            val mostBackOfTimeExact = SysValues.dbReadDateTime(6)

            val sqlQuery = "SELECT timeExact, timeLocal, actionName, actionTZ, delta, offsetTZ, " +
                           "flags FROM TimeChangeLog WHERE timeExact > $mostBackOfTimeExact " +
                           "ORDER by timeExact"
            val timeJournal = mutableListOf<TimeRecord>()

            RDatabase.getInstance(MainApplication.context)
            .use {
                val cursor = rawQuery(sqlQuery, null)

                while (cursor.moveToNext()) {
                    val timeExact = cursor.getLong(0)
                    val timeLocal = cursor.getLong(1)
                    val actionName = if (cursor.isNull(2)) null else cursor.getString(2)
                    // Names beginning with '*' are the synthetic shift entries and are sent as
                    // null; their delta still carries the size of the shift.
                    val actionName_ = if (actionName == null || actionName.startsWith("*")) {
                        null
                    } else {
                        actionName
                    }
                    val actionTZ = if (cursor.isNull(3)) null else cursor.getString(3)
                    val delta = cursor.getLong(4)
                    val offsetTZ = cursor.getLong(5)
                    val flag = cursor.getLong(6)

                    timeJournal.add(TimeRecord(timeExact, timeLocal, actionName_, actionTZ, delta,
                                               offsetTZ, flag))
                }
                cursor.close()
            }

            /**
             * Returning here leaves the throttle untouched, so the next call queries the table
             * again straight away.
             */
            if (timeJournal.isEmpty()) return  // Еще нет записей

            Logs.i(LOG_TAG, "netSendToServer: sending log (${timeJournal.size}, " +
                    "period: ${RTime.periodStrZ(timeJournal.first().timeExact,
                                                timeJournal.last().timeExact)})...")
            /**
             * The callback treats a null argument as success and anything else as failure.
             */
            Net.sendTimeJournal(timeJournal) {
                if (it == null) {
                    // На случай того, что за пока не-отправки в БД появились новые записи,
                    // запоминаем последнюю отправленную
                    SysValues.dbWriteDateTime(6, timeJournal.last().timeExact)
                    Logs.i(LOG_TAG, "netSendToServer: sending log ok.")

                    sPeriodOfSend = MIN_PERIOD_OF_SEND   // Сброс увеличенного времени запросов
                } else {
                    // Увеличивать, с предыдущего, значения, а не с MIN_PERIOD_OF_SEND
                    sPeriodOfSend *= 2
                    Logs.i(LOG_TAG, "netSendToServer: increased send period = ${sPeriodOfSend/1000} seconds.")
                }

                // Не дергать сервер со слишком частыми запросами (следующий раз можно посылать не раньше чем через
                // увеличенный интервал времени)
                sNextRealTimeToSend = SystemClock.elapsedRealtime() + sPeriodOfSend
            }
        }
    }

    /**
     * A broadcast without the zone extra is treated as a time change and checked by
     * MainApplication; only zone changes are logged here directly, with a delta of 0.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Проверяем переключение часового пояса

        val newTimeZone = intent.getStringExtra("time-zone")
        if (newTimeZone == null) {
            // Значит переключилось время (а не зона)
            MainApplication.checkTime()
        } else {
            onReceive(intent, 0L)
        }
    }
}
