/*
 * Records GPS and app states in the GPSStateHistory table and turns that history into journals,
 * percentage statistics and 15-minute state spans that are sent to the server.
 * State.dbSaveToHistory inserts one row per state change. The file journal and both statistics
 * treat each row's state as lasting until the next row. sendNext resumes from a checkpoint stored
 * under SysValues key 3 and walks work days through getStateListForDay, which buckets rows into
 * intervals by their dominant state; the checkpoint moves only after the network callback reports
 * no error. getAccurateStatisticsForDay measures exact durations for one workday, and Scores and
 * Stat turn the millisecond totals into percentages that round to 100.
 */
package com.renvabex.tochki.trackingService

import android.os.SystemClock
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.indexOfMax
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.max
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import kotlin.math.roundToInt

object GPSState {
    /**
     * Numeric codes stored in the stateCode and oldStateCode columns and sent to the server.
     * dbGetJournal leaves out code 5, and getStateListForDay assumes code 6 for the time before a
     * day's first record.
     */
    private const val STATE_GPS_IS_OFF = 0
    private const val STATE_SIGNAL_OK = 1
    private const val STATE_LOW_QUALITY = 2
    private const val STATE_WAIT_SIGNAL = 3
    private const val STATE_FAKE_SIGNAL = 4
    private const val STATE_APP_IS_IDLE = 5
    private const val STATE_APP_IS_OFF = 6

    /**
     * One reporting bucket is 900 000 ms. Half of that, 450 000 ms, is the minimum gap between two
     * accepted sendNext runs.
     */
    private const val INTERVAL = 15 * 60 * 1000L
    private const val HALF_INTERVAL = INTERVAL / 2

    /**
     * Перечисление состояний GPS
     * icon: Возвращает иконку, представляющую состояние
     */
    enum class State(val code: Int) {
        /**
         * Each constant carries the code written to the database. Declaration order matters only
         * to values(), which valueOfOrNull(Int) scans.
         */
        AppIsIdle(STATE_APP_IS_IDLE),
        AppIsOff(STATE_APP_IS_OFF),
        Off(STATE_GPS_IS_OFF),
        WaitSignal(STATE_WAIT_SIGNAL),
        LowQuality(STATE_LOW_QUALITY),
        Ok(STATE_SIGNAL_OK),
        Fake(STATE_FAKE_SIGNAL);

        companion object {
            /**
             * Looks a constant up by its exact name, as stored in the state column. An unknown or
             * differently cased name gives null instead of an exception.
             */
            fun valueOfOrNull(type: String): State? {
                return try {
                    valueOf(type)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }

            /**
             * Linear scan over the constants. A code with no match, such as the -1 stored for a
             * missing old state, gives null.
             */
            fun valueOfOrNull(code: Int): State? {
                return values().firstOrNull { it.code == code }
            }
        }

        /**
         * Falls back to the bare enum name when no application context is available. The two app
         * states and Fake use fixed text, and the GPS states use localized resources.
         */
        val description: String
            get() = MainApplication.contextNullable?.let {
                when (this) {
                    AppIsOff -> "app_not_work"
                    AppIsIdle -> "app_is_idle"
                    Off -> it.getString(R.string.gps_state_is_off)
                    WaitSignal -> it.getString(R.string.gps_state_wait_signal)
                    LowQuality -> it.getString(R.string.gps_state_bad_signal)
                    Ok -> it.getString(R.string.gps_state_is_ok)
                    Fake -> "fake_signal"
                }
            } ?: name

        /**
         * Follows the same split as description, except that Fake reuses the OK message passed
         * through the warn extension. Without a context, the text is prefixed with GPS state.
         */
        val message: String
            get() = MainApplication.contextNullable?.let {
                when (this) {
                    AppIsOff -> "app_not_work"
                    AppIsIdle -> "app_is_idle"
                    Off -> it.getString(R.string.gps_state_message_is_off)
                    WaitSignal -> it.getString(R.string.gps_state_message_wait_signal)
                    LowQuality -> it.getString(R.string.gps_state_message_bad_signal)
                    Ok -> it.getString(R.string.gps_state_message_is_ok)
                    Fake -> it.getString(R.string.gps_state_message_is_ok).warn
                }
            } ?: "GPS state: $name"

        /**
         * All three icon properties go through GPSState.icon by name. Renaming a constant without
         * updating icon() therefore yields the warning icon.
         */
        val messageAndIcon: String
            get() = "${GPSState.icon(name)} $message"

        val iconAndName: String
            get() = "${GPSState.icon(name)}$name"

        val icon: String
            get() = GPSState.icon(name)

        private val isOk: Boolean
            get() = this == Ok

        val isNotOk: Boolean
            get() = isOk.not()

        /**
         * True only while the state is not Ok and the tracking service reports that tracking
         * should currently be running.
         */
        val isNotWork: Boolean
            get() = isNotOk && TrackingService.isTrackingShouldNowBeRunning()

        /**
         * Appends one history row. time defaults to RTime.exact, timeStr holds the same moment
         * formatted by dtz, and a null additionalOldState is stored as -1.
         */
        fun dbSaveToHistory(additionalOldState: State?, time: Long? = null) {
            val timeX = time ?: RTime.exact
            val timeStr = timeX.dtz

            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("INSERT INTO GPSStateHistory (time, timeStr, state, stateCode, oldStateCode) VALUES (?, ?, ?, ?, ?)",
                    arrayOf<Any?>(
                        timeX, timeStr, name, code,
                        additionalOldState?.code ?: -1
                    )
                )
            }
        }
    }

    /**
     * Возвращает иконку, представляющую состояние по его имени
     */
    private fun icon(state: String): String = when (state) {
        "Ok" -> "\uD83D\uDFE2"                // 🟢 сигнал в порядке
        "LowQuality" -> "\uD83D\uDFE1"       // 🟡 низкое качество сигнала
        "WaitSignal" -> "\uD83D\uDFE0"       // 🟠 ожидание сигнала
        "Off" -> "\uD83D\uDD34"               // 🔴 GPS выключен
        "Fake" -> "\uD83D\uDFE3"              // 🟣 фальшивый сигнал
        "AppIsIdle" -> "\uD83D\uDD35"        // 🔵 приложение простаивает
        "AppIsOff" -> "\u26AB"                // ⚫ приложение не работает
        else -> "\u26A0\uFE0F"               // ⚠️ неизвестное состояние
    }

    /**
     * Сохраняет в историю состояние AppIsOff вместе с последним сохранённым состоянием GPS
     */
    fun dbSaveAppIsOffToHistory() = SysValues.getLastDeviceState()?.let {
        // it is the last device state from SysValues; when there is none, the whole let is skipped
        // and nothing is written. Its own time is reused, so the AppIsOff row is dated at that
        // last device state rather than at now.
        val oldSavedGPSState = State.valueOfOrNull(it.gpsStateCode)

        Logs.i(LOG_TAG, "dbSaveAppIsOff: oldSavedGPSState = $oldSavedGPSState")

        State.AppIsOff.dbSaveToHistory(oldSavedGPSState, it.time)
    }

    /**
     * Получает список последних N записей из базы данных GPSState для отображения в виде журнала
     */
    fun dbGetJournal(numberOfItems: Int = 7): String {
        val result = StringBuilder()
        // Rows come newest first by insertion order (rowid), not by time, and AppIsIdle rows (code
        // 5) are excluded. numberOfItems goes straight into LIMIT.
        val sql = "SELECT time, state FROM GPSStateHistory WHERE stateCode <> 5 ORDER BY rowid DESC LIMIT $numberOfItems"
        val data = mutableListOf<Pair<Long, String>>()

        RDatabase.getInstance(MainApplication.context).use {
            val cursor = rawQuery(sql, null)
            while (cursor.moveToNext()) {
                data.add(Pair(cursor.getLong(0), cursor.getString(1)))
            }
            cursor.close()
        }

        // With no rows, the journal is the literal none.
        if (data.isEmpty()) {
            return "none"
        }

        // Reversed so the journal reads oldest to newest. Each line starts with a newline, so the
        // result begins with one.
        data
            .reversed()
            .forEach { row ->
                val icon: String = icon(row.second)
                val time: String = RTime.toStringShortDateMediumTime(row.first)

                result.append("\n$icon $time ${row.second}")
            }

        return result.toString()
    }

    /**
     * Сохраняет журнал работы GPS за последние две недели или за сегодня в файл
     */
    fun saveJournalToFile(file: File, todayOnly: Boolean) {
        val now = RTime.exact
        // The range starts at the start of the day 14 days before now, or of today, and ends at
        // the end of today; both bounds are compared against the time column.
        val dayAgo = RTime.startOfDay(now - if (todayOnly) 0L else 14 * 24 * 60 * 60 * 1000L)
        val dayEnd = RTime.endOfDay(now)
        val fileContent =
            BufferedWriter(OutputStreamWriter(file.outputStream(), Charsets.UTF_8), 8 * 1024)

        fileContent.use { output ->
            var prev: Record? = null

            RDatabase.getInstance(MainApplication.context).use {
                val cursor = rawQuery(
                    "SELECT time, state, stateCode, oldStateCode FROM GPSStateHistory"
                            + " WHERE time >= $dayAgo AND time < $dayEnd"
                            + " ORDER BY time",
                    null
                )
                while (cursor.moveToNext()) {
                    val row = Record(
                        time = cursor.getLong(0),
                        stateStr = cursor.getString(1),
                        stateCode = cursor.getInt(2),
                        oldStateCode = cursor.getInt(3)
                    )
                    // Each row is written one step late, once the next row's time gives its
                    // duration. For example, rows at 10:00 and 10:20 write the 10:00 row with 20
                    // minutes.
                    prev?.let {
                        it.duration = row.time - it.time
                        output.writeRecord(it)
                    }
                    prev = row
                }
                cursor.close()
            }
            // The final row has no successor, so it is written with duration 0.
            prev?.let { output.writeRecord(it) }
        }
    }

    private fun BufferedWriter.writeRecord(record: Record) {
        write("${icon(record.stateStr)} ${RTime.toStringShortDateMediumTime(record.time)} ${record.stateStr}\t(${record.stateCode}, old: ${record.oldStateCode})\t${RTime.getDHMS(record.duration)}\n")
    }

    /**
     * Последний проверенный период
     * если период не проверялся, то null
     * если период проверен, то пара (с, до)
     */
    private fun lastCheckedPeriod(): Pair<Long, Long>? {
        // Key 3 holds the text written by setLastCheckedPeriod. Only its first two comma-separated
        // numbers, since and till, are parsed.
        val sequence = SysValues.dbRead(3, "")

        if (sequence.isBlank()) {
            return null
        } else {
            return sequence
                .split(",")
                .let {
                    Pair(it[0].trim().toLong(), it[1].trim().toLong())
                }
        }
    }

    fun setLastCheckedPeriod(since: Long, till: Long) {
        // lastCheckedPeriod parses only the first two fields of this string, so the readable
        // period text can change freely.
        val str = "$since, $till, ${RTime.periodStrZ(since, till)}"
        SysValues.dbWrite(3, str)
        Logs.d(LOG_TAG, "setLastCheckedPeriod: $str")
    }

    /**
     * Добавляет в listResult 15-минутные интервалы состояний за рабочий день, содержащий sinceX.
     * Возвращает конец последнего интервала в listResult или null, если ничего не добавлено
     */
    private fun getStateListForDay(
        sinceX: TimeX,
        listResult: MutableList<StateDuration>
    ): TimeX? {
        val period = WorkSchedule.currentOr247().getWorkTime(sinceX)

        if (period == null || period.isDayOff) return null

        val now = TimeX.getExact()
        // While the workday is running, reading stops at the start of the current interval so a
        // partly elapsed interval is not reported. After hours, the whole period is read.
        val till = if (period.isWorkTime(now.time)) now.startOfInterval() else period.till

        val data = mutableListOf<StateData>()
        RDatabase.getInstance(MainApplication.context).use {
            val cursor = rawQuery(
                "SELECT time, stateCode, state FROM GPSStateHistory"
                        + " WHERE time >= ${period.since.time} AND time <= ${till.time}"
                        + " ORDER BY time",
                null
            )
            while (cursor.moveToNext()) {
                var code = cursor.getInt(1)
                // при нулевом коде он определяется по имени состояния
                if (code == 0) {
                    code = State.valueOfOrNull(cursor.getString(2))?.code ?: 0
                }
                data.add(StateData(cursor.getLong(0).asTimeX, code))
            }
            cursor.close()
        }

        if (data.isEmpty()) {
            // No records: a finished workday becomes one AppIsOff span from the resume point. A
            // running workday gets one up to now only after at least one full interval has passed
            // and the day has no records at all. Otherwise nothing is added.
            val offSince = sinceX.notLessThan(period.since)
            return if (period.till.time <= RTime.exact) {
                appIsOffSpan(offSince, listResult, period.till)
            } else if (period.isWorkTime(RTime.exact)
                && now - sinceX >= INTERVAL
                && !RDatabase.getInstance(MainApplication.context).useIsExists("SELECT time FROM GPSStateHistory WHERE time >= ${period.dayStart.time} AND time <= ${now.time}")
            ) {
                appIsOffSpan(offSince, listResult, now)
            } else {
                null
            }
        }

        // When the day ended after the last record, a sentinel at period end lets the last real
        // state be counted up to the end. updateTotal ignores the sentinel's own code, -1.
        if (data.last().time < period.till && now > period.till) {
            data.add(StateData(period.till, -1))
        }

        // t is a val, so t += INTERVAL below goes through TimeX's plusAssign and moves this same
        // object, which timeStart also refers to. For that reason, tryUpdateList stores a copy of
        // it.
        val timeStart = sinceX.notLessThan(period.since).startOfInterval()
        var i = 0
        val result = Scores()
        val t = timeStart

        // Walks records and intervals together. Time between a record's predecessor (or the
        // interval start) and the record is credited to the predecessor's code, or to AppIsOff
        // before the first record. Example: Ok at 9:05, Off at 9:12, next record at 9:40. The
        // 9:00–9:15 interval gets AppIsOff 5 min, Ok 7 min and Off 3 min and is reported as Ok;
        // 9:15–9:30 gets Off 15 min.
        while (t <= till && i < data.size) {
            // Records older than the current interval are skipped without being counted.
            if (data[i].time >= t) {
                val tt = t + INTERVAL
                val stateCode = if (i == 0) STATE_APP_IS_OFF else data[i - 1].code
                val ttStart = if (i != 0 && data[i - 1].time >= t) data[i - 1].time else t

                if (data[i].time > tt) {
                    result.updateTotal(stateCode, tt - ttStart)
                    result.tryUpdateList(t, listResult)

                    t += INTERVAL
                    // i is not advanced, so the same record is checked again against the next
                    // interval.
                    continue
                } else {
                    result.updateTotal(stateCode, data[i].time - ttStart)
                }
            }

            i++
        }

        // The interval still open when the records run out is flushed with whatever was credited
        // to it. No intervals are produced after the last record.
        if (i == data.size) {
            result.tryUpdateList(t, listResult)
        }

        // Returns the end of the last entry in the shared list, which may come from an earlier day
        // when this day added nothing.
        return listResult.lastOrNull()?.till
    }

    /**
     * Функция для добавления интервалов AppIsOff
     */
    private fun appIsOffSpan(
        since: TimeX,
        result: MutableList<StateDuration>,
        till: TimeX
    ): TimeX? {
        // The span starts at since floored to an interval, but its length is measured from the
        // unfloored since.
        val timeStart = since.startOfInterval()
        // Duration is floored to whole intervals. Example: since 9:00 and till 17:40 gives 8 h 40
        // min, which is stored as 34 intervals (8 h 30 min). Nothing is added when no whole
        // interval fits.
        val duration = (till - since) / INTERVAL * INTERVAL
        if (duration <= 0L) return null
        val res = StateDuration(
            time = timeStart,
            till = timeStart + duration,
            duration = duration,
            code = State.AppIsOff.code
        )
        result.add(res)
        return timeStart + duration
    }

    /**
     * Earliest history time. getStatLog uses it to skip days before any data and returns none when
     * it is null.
     */
    private fun firstItemTime(): Long? =
        RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM GPSStateHistory ORDER BY time LIMIT 1") {
            it.getLong(0)
        }

    /**
     * One reported span: code covers time to till, and duration is their difference in
     * milliseconds. tryUpdateList mutates till and duration to extend a span.
     */
    data class StateDuration(val time: TimeX, var till: TimeX, val code: Int, var duration: Long)
    /**
     * One history row reduced to its time and resolved code. -1 marks the end-of-day sentinel.
     */
    data class StateData(val time: TimeX, val code: Int)

    /**
     * Класс, представляющий состояние событий GPS, осуществляет сравнение и их суммирование
     */
    data class Scores (
        var nAppNoWorks: Long = 0,
        var nGPSIsOff: Long = 0,
        var nSignalOk: Long = 0,
        var nWaitSignal: Long = 0,
        var nBadSignal: Long = 0,
        var nFake: Long = 0,
        var nAppIsIdle: Long = 0
    ) {
        /**
         * Resets all totals. tryUpdateList calls it after each interval, so every interval is
         * scored from zero.
         */
        fun clear() {
            nAppNoWorks = 0
            nGPSIsOff = 0
            nSignalOk = 0
            nWaitSignal = 0
            nBadSignal = 0
            nFake = 0
            nAppIsIdle = 0
        }

        /**
         * Adds milliseconds to the bucket for code. Any other code, such as the -1 sentinel, is
         * dropped.
         */
        fun updateTotal(code: Int, score: Long) {
            when (code) {
                STATE_GPS_IS_OFF -> nGPSIsOff += score
                STATE_SIGNAL_OK -> nSignalOk += score
                STATE_LOW_QUALITY -> nBadSignal += score
                STATE_WAIT_SIGNAL -> nWaitSignal += score
                STATE_FAKE_SIGNAL -> nFake += score
                STATE_APP_IS_IDLE -> nAppIsIdle += score
                STATE_APP_IS_OFF -> nAppNoWorks += score
                else -> return
            }
        }

        /**
         * Closes the interval starting at time by picking the bucket with the most milliseconds.
         * Comparisons are strict, so a tie goes to the bucket checked first, in the order Ok,
         * AppIsOff, Off, WaitSignal, LowQuality, Fake, AppIsIdle. When every bucket is 0, nothing
         * is added.
         */
        fun tryUpdateList(time: TimeX, list: MutableList<StateDuration>) {
            var stateCode: Int? = null
            var maxValue = 0L

            if (nSignalOk > maxValue) {
                maxValue = nSignalOk
                stateCode = STATE_SIGNAL_OK
            }
            if (nAppNoWorks > maxValue) {
                maxValue = nAppNoWorks
                stateCode = STATE_APP_IS_OFF
            }
            if (nGPSIsOff > maxValue) {
                maxValue = nGPSIsOff
                stateCode = STATE_GPS_IS_OFF
            }
            if (nWaitSignal > maxValue) {
                maxValue = nWaitSignal
                stateCode = STATE_WAIT_SIGNAL
            }
            if (nBadSignal > maxValue) {
                maxValue = nBadSignal
                stateCode = STATE_LOW_QUALITY
            }
            if (nFake > maxValue) {
                maxValue = nFake
                stateCode = STATE_FAKE_SIGNAL
            }
            if (nAppIsIdle > maxValue) {
                stateCode = STATE_APP_IS_IDLE
            }

            if (stateCode != null) {
                // Если последний элемент списка совпадает с найденным кодом состояния и время совпадает, то увеличиваем его продолжительность
                val last = list.lastOrNull()
                // Extending keeps till equal to time plus duration, which the next call compares
                // against. The copy() in the else branch keeps the new entry independent of the
                // caller's moving TimeX.
                if (last?.code == stateCode && last.till == time){
                    last.duration += INTERVAL
                    last.till = last.time.plus(last.duration)
                } else {
                    list.add(StateDuration(time = time.copy(), till = time.plus(INTERVAL), code = stateCode, duration = INTERVAL))
                }
            }
            clear()
        }

        companion object {
            /**
             * Sums each entry's duration into its state's bucket and into the total. An entry with
             * an unknown code adds to the total only, which lowers every percentage.
             */
            fun getTotalStatistics(list: List<StateDuration>): Stat {
                val scores = Scores()
                var duration = 0L

                for (duration2 in list) {
                    duration += duration2.duration
                    when (duration2.code) {
                        STATE_GPS_IS_OFF -> scores.nGPSIsOff += duration2.duration
                        STATE_SIGNAL_OK -> scores.nSignalOk += duration2.duration
                        STATE_LOW_QUALITY -> scores.nBadSignal += duration2.duration
                        STATE_WAIT_SIGNAL -> scores.nWaitSignal += duration2.duration
                        STATE_FAKE_SIGNAL -> scores.nFake += duration2.duration
                        STATE_APP_IS_IDLE -> scores.nAppIsIdle += duration2.duration
                        STATE_APP_IS_OFF -> scores.nAppNoWorks += duration2.duration
                    }
                }

                return Stat().also {
                    it.setFromScores(scores, duration)
                }
            }

            /**
             * Percent share of each state, stored as doubles from 0 to 100. All stay 0 when the
             * total was 0.
             */
            data class Stat(
                var nAppNoWorks: Double = 0.0,
                var nGPSIsOff: Double = 0.0,
                var nSignalOk: Double = 0.0,
                var nWaitSignal: Double = 0.0,
                var nBadSignal: Double = 0.0,
                var nFake: Double = 0.0,
                var nAppIsIdle: Double = 0.0
            ) {
                private fun valueOfState(state: State): Double = when (state) {
                    State.Ok -> this.nSignalOk
                    State.LowQuality -> this.nBadSignal
                    State.WaitSignal -> this.nWaitSignal
                    State.Off -> this.nGPSIsOff
                    State.AppIsOff -> this.nAppNoWorks
                    State.Fake -> this.nFake
                    State.AppIsIdle -> this.nAppIsIdle
                }

                /**
                 * Rounds the shares in the caller's order and moves any rounding surplus or
                 * shortfall onto the first largest value, so the row sums to 100. Example: 33.3,
                 * 33.3 and 33.4 round to 33 each, giving a sum of 99 and a diff of -1, so index 0
                 * becomes 34. An all-zero stat (sum 0, diff -100) is left as zeros.
                 */
                fun asIntArray(states: Array<State>): IntArray {
                    val result = IntArray(states.size)
                    var sum = 0
                    var maxInt = 0
                    var maxIndex = 0

                    states.indices.forEach { i ->
                        valueOfState(states[i]).roundToInt().let {
                            result[i] = it
                            sum += it
                            if (it > maxInt) {
                                maxInt = it
                                maxIndex = i
                            }
                        }
                    }

                    val diff = sum - 100
                    if (diff != 0 && diff != -100) {
                        // уменьшить элемент с наибольшим значением на разницу от сотни
                        result[maxIndex] -= diff
                    }
                    return result
                }

                /**
                 * Fixed order: Ok, LowQuality, WaitSignal, Off, AppIsOff, Fake, AppIsIdle.
                 * toString and toFormattedString index into it by position, so both depend on this
                 * order.
                 */
                private fun asIntArray(): Array<Int> {
                    val result = arrayOf(
                        nSignalOk.roundToInt(),
                        nBadSignal.roundToInt(),
                        nWaitSignal.roundToInt(),
                        nGPSIsOff.roundToInt(),
                        nAppNoWorks.roundToInt(),
                        nFake.roundToInt(),
                        nAppIsIdle.roundToInt()
                    )
                    val diff = result.sum() - 100
                    if (diff != 0 && diff != -100) {
                        // уменьшить элемент с наибольшим значением на разницу от сотни
                        result.indexOfMax()?.also {
                            result[it] -= diff
                        }
                    }
                    return result
                }

                /**
                 * Lists only the non-zero percentages in that fixed order, or returns empty when
                 * all are 0.
                 */
                override fun toString(): String {
                    val list = this.asIntArray()
                    var str = ""
                    if (list[0] != 0) str += "${State.Ok}: ${list[0]} "
                    if (list[1] != 0) str += "${State.LowQuality}: ${list[1]} "
                    if (list[2] != 0) str += "${State.WaitSignal}: ${list[2]} "
                    if (list[3] != 0) str += "${State.Off}: ${list[3]} "
                    if (list[4] != 0) str += "${State.AppIsOff}: ${list[4]} "
                    if (list[5] != 0) str += "${State.Fake}: ${list[5]} "
                    if (list[6] != 0) str += "${State.AppIsIdle}: ${list[6]} "
                    return if (str.isEmpty()) "empty" else str.trimEnd()
                }

                /**
                 * Same as toString, but with icon-prefixed names and values padded to three
                 * characters, so log lines align.
                 */
                fun toFormattedString(): String {
                    val list = this.asIntArray()
                    var str = ""
                    if (list[0] != 0) str += "${State.Ok.iconAndName}:${list[0].toString().padStart(3)} "
                    if (list[1] != 0) str += "${State.LowQuality.iconAndName}:${list[1].toString().padStart(3)} "
                    if (list[2] != 0) str += "${State.WaitSignal.iconAndName}:${list[2].toString().padStart(3)} "
                    if (list[3] != 0) str += "${State.Off.iconAndName}:${list[3].toString().padStart(3)} "
                    if (list[4] != 0) str += "${State.AppIsOff.iconAndName}:${list[4].toString().padStart(3)} "
                    if (list[5] != 0) str += "${State.Fake.iconAndName}:${list[5].toString().padStart(3)} "
                    if (list[6] != 0) str += "${State.AppIsIdle.iconAndName}:${list[6].toString().padStart(3)} "
                    return if (str.isEmpty()) "empty" else str.trimEnd()
                }

                /**
                 * Converts millisecond totals to percentages; for example, 30 min of Ok in a 120
                 * min total gives 25.0. A zero total returns early and leaves the previous values
                 * in place.
                 */
                fun setFromScores(scores: Scores, total: Long) {
                    if (total == 0L) return
                    val divisor = 100.0 / total
                    nSignalOk = scores.nSignalOk * divisor
                    nAppNoWorks = scores.nAppNoWorks * divisor
                    nGPSIsOff = scores.nGPSIsOff * divisor
                    nWaitSignal = scores.nWaitSignal * divisor
                    nBadSignal = scores.nBadSignal * divisor
                    nFake = scores.nFake * divisor
                    nAppIsIdle = scores.nAppIsIdle * divisor
                }
            }
        }
    }

    private var debugIsProcessingSendNext = false

    /**
     * elapsedRealtime of the last accepted sendNext call. Because that clock is monotonic,
     * wall-clock changes do not affect the throttle.
     */
    private var lastRunSendNext: Long = 0

    /**
     * Отправляем серверу отчет о состоянии GPS
     */
    fun sendNext() {
        val timeNow = SystemClock.elapsedRealtime()
        // Calls less than half an interval (7.5 min) after the previous accepted one return at
        // once.
        if (timeNow - lastRunSendNext < HALF_INTERVAL) return

        // The timestamp is taken before the schedule check, so a call with an empty schedule still
        // starts a new 7.5-minute wait.
        lastRunSendNext = timeNow
        if (WorkSchedule.currentOr247().isEmpty()) return
        debugIsProcessingSendNext = true

        // The resume point is the till of the last checkpoint. Without a checkpoint, it is the day
        // start of the oldest row, clamped by the limit below; if that yields null, it is today's
        // start.
        var lastTill: TimeX? = lastCheckedPeriod()?.second?.asTimeX

        if (lastTill == null) {
            lastTill = RDatabase.getInstance(MainApplication.context).useSelect("SELECT time FROM GPSStateHistory ORDER BY time LIMIT 1") {
                // не раньше пяти дней назад
                it.getLong(0).asTimeX.startOfDay.notLessThan(TimeX.getExact().startOfDay(-432000000L))
            }
        }

        lastTill = lastTill ?: TimeX.getExact().startOfDay
        Logs.i(LOG_TAG, "sendNext: lastTill = $lastTill")

        val listResult = mutableListOf<StateDuration>()
        val finalDayEnd = RTime.endOfDay(RTime.exact).asTimeX
        // last keeps the latest end that any day reported. It stays a default TimeX when no day
        // reported one.
        var last: TimeX = TimeX()
        var x: TimeX = lastTill

        Logs.i(LOG_TAG, "sendNext: finalDayEnd: $finalDayEnd")

        // The first day starts at the exact resume time and later days at their start. Each call
        // appends to the shared listResult.
        while (x <= finalDayEnd) {
            getStateListForDay(x, listResult)?.let { last = it }
            x = x.nextStartOfDay()
        }

        Logs.i(LOG_TAG, "sendNext: listResult size: ${listResult.size}, till: $x, finalDayEnd: $finalDayEnd")

        if (listResult.isEmpty()) {
            Logs.i(LOG_TAG, "sendNext: listResult is empty!")
            // Without intervals, the checkpoint moves only if some day reported an end. Otherwise
            // the next call scans from the same point.
            if (!last.isNotEmpty()) {
                return
            }
            setLastCheckedPeriod(lastTill.time, last.time)
            return
        }

        Logs.i(LOG_TAG, "sendNext: listResult size: ${listResult.size} period: ${listResult.first().time.periodFlexToZ(listResult.last().time)}.")

        // The overall percentages are computed only for the log line.
        Scores.getTotalStatistics(listResult).also {
            Logs.i(LOG_TAG, "sendNext: listResult durations(%): $it")
        }

        // Only non-Ok spans are sent, with their start as text from toRFC3339WithMillisAndTimezone
        // and their length in whole seconds; a 45-minute span is sent as 2700.
        val listToSend = listResult
            .filter { it.code != STATE_SIGNAL_OK } // не отправляем состояние OK
            .map { RestControl.PGPSState(it.time.toRFC3339WithMillisAndTimezone, (it.duration / 1000).toInt(), it.code) }

        // When every span is Ok, the call returns without moving the checkpoint.
        if (listToSend.isEmpty()) {
            Logs.i(LOG_TAG, "sendNext: listToSend is empty!")
            return // все нормально
        }

        if (listResult.size != listToSend.size) {
            Logs.i(LOG_TAG, "sendNext: listToSend size: ${listToSend.size} start: ${listToSend.first().timeStr}.")
        }

        // The checkpoint advances only on a null error, to the first span's start and the end of
        // the last span. A failed send leaves the checkpoint as it was, so the same period is
        // rebuilt on the next run.
        Net.sendGPSStateList(listToSend) { error ->
            debugIsProcessingSendNext = false
            error ?: setLastCheckedPeriod(listResult.first().time.time, last.time)
        }
    }

    /**
     * Unlike getStateListForDay, this measures exact durations between consecutive rows inside one
     * workday rather than 15-minute buckets. A missing work period or a day off yields an all-zero
     * Stat, and a day with no rows yields 100 % AppIsOff.
     */
    private fun getAccurateStatisticsForDay(sinceX: TimeX): Scores.Companion.Stat {
        val stat = Scores.Companion.Stat()

        WorkSchedule.currentOr247().getWorkTime(sinceX)?.also { period ->
            if (period.isDayOff) return stat
            // Reading ends at now while inside the workday, otherwise at the period's end.
            var operatingHoursLast = TimeX.getExact()
            if (!operatingHoursLast.isIn(period.since, period.till)) {
                operatingHoursLast = period.till
            }

            val data = mutableListOf<StateData>()
            RDatabase.getInstance(MainApplication.context).use {
                val cursor = rawQuery(
                    "SELECT time, stateCode, state FROM GPSStateHistory"
                            + " WHERE time >= ${period.since.time} AND time <= ${operatingHoursLast.time}"
                            + " ORDER BY time",
                    null
                )
                while (cursor.moveToNext()) {
                    var code = cursor.getInt(1)
                    // при нулевом коде он определяется по имени состояния
                    if (code == 0) {
                        code = State.valueOfOrNull(cursor.getString(2))?.code ?: 0
                    }
                    data.add(StateData(cursor.getLong(0).asTimeX, code))
                }
                cursor.close()
            }

            if (data.isEmpty()) {
                stat.nAppNoWorks = 100.0
                return stat
            }

            // границы рабочего времени учитываются как AppIsOff
            data.add(0, StateData(period.since, STATE_APP_IS_OFF))
            // Only the leading sentinel's code is used; the trailing one just closes the last gap,
            // which is credited to the last real row. Example: a workday from 9:00, now at 12:00
            // and one Ok row at 10:00 give AppIsOff 1 h and Ok 2 h, that is 33.3 % and 66.7 %.
            data.add(StateData(operatingHoursLast, STATE_APP_IS_OFF))

            var time: Long = 0
            val scores = Scores()

            for (i in 1..data.lastIndex) {
                val d = data[i].time - data[i - 1].time
                scores.updateTotal(data[i - 1].code, d)
                time += d
            }

            stat.setFromScores(scores, time)
        }

        return stat
    }

    /**
     * Builds one line per day for the last limit days, oldest first and ending today, skipping
     * days before the day of the first history row. Each line begins with a newline.
     */
    fun getStatLog(limit: Int): String {
        var log = ""

        val firstRow = firstItemTime() ?: return "none"

        val firstDayStart = RTime.startOfDay(firstRow)
        val now = TimeX.getExact()

        for (i in limit - 1 downTo 0) {
            val day = now.addDay(-i)

            if (day.time >= firstDayStart) {
                val dayStr = day.dateMonthDay
                val statistics = getAccurateStatisticsForDay(day)
                log += "\n$dayStr ${statistics.toFormattedString()}"
            }
        }

        return log
    }

    fun saveStatReportToFile(file: File, todayOnly: Boolean){
        // 13 days back plus today makes a 14-row table; 0 gives only today.
        val report = getStatReport(TimeX.getExact(), if (todayOnly) 0 else 13)

        val fileContent =
            BufferedWriter(OutputStreamWriter(file.outputStream(), Charsets.UTF_8), (8 * 1024))
        fileContent.use { output ->
            output.write(report)
        }
    }

    /**
     * Builds a fixed-width text table. It has a row of state icons, two header rows that split
     * each state name at its fifth character, then one row per day from today backwards with
     * rounded percentages.
     */
    private fun getStatReport(today: TimeX, daysBack: Int): String {
        var report: String
        // Column order of the table. asIntArray(states) follows this array, so headers and values
        // stay aligned.
        val states = arrayOf(State.Ok, State.LowQuality, State.WaitSignal, State.Off, State.AppIsIdle, State.AppIsOff, State.Fake)
        val statList = mutableListOf<Pair<TimeX, IntArray>>()

        report = " \\   % |"
        for (i in 0..6) {
            report += (if (i == 3) " " else "") + "  " + states[i].icon + " "
        }
        var namesRow = "   \\   "
        for (i in 0..6) {
            val s = states[i].name.max(5).let { if (it.length <= 3) " $it" else it }

            namesRow += "|" + s.padEnd(5)
        }
        report += "\n" + namesRow
        report += "\nDate \\ "
        for (i in 0..6) {
            val s = states[i].name
                .let { if (it.length > 5) it.substring(5).max(5) else " " }
            report += "|" + s.padEnd(5)
        }
        report += "\n"
        // The separator width is taken from the names row.
        val rowSeparator = "-".repeat(namesRow.length) + "\n"
        var d = today.startOfDay

        for (i in 0..daysBack) {
            val stat = getAccurateStatisticsForDay(d)
            statList.add(Pair(d, stat.asIntArray(states)))
            d = d.prevStartOfDay()
        }

        report = rowSeparator + report + rowSeparator
        for (row in statList) {
            // Zero percentages are printed as blank cells four characters wide.
            val data = row.second.map { (if (it == 0) "" else it.toString()).padStart(4) }
            report += " ${row.first.dateMonthDay} |${data[0]} |${data[1]} |${data[2]} |${data[3]} |${data[4]} |${data[5]} |${data[6]} \n"
        }

        report += rowSeparator
        return report
    }

    /**
     * Удалить данные не новее untilTime
     */
    fun dbClear(untilTime: Long) {
        // Deletes every history row with time at or before untilTime, inside a transaction.
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("DELETE FROM GPSStateHistory WHERE time <= $untilTime")
        }
    }

    private const val LOG_TAG = "GPSState2"

    /**
     * duration is filled in by saveJournalToFile from the next row's time and stays 0 for the last
     * row.
     */
    private data class Record(val time: Long, val stateStr: String, val stateCode: Int, val oldStateCode: Int, var duration: Long = 0)
}
