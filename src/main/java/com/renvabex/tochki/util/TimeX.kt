package com.renvabex.tochki.util

import com.renvabex.tochki.util.RTime.dateMonthDay
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.RTime.flexDt
import com.renvabex.tochki.util.RTime.flexDtz
import com.renvabex.tochki.util.RTime.timeStartInterval
import com.renvabex.tochki.util.RTime.toRFCWithoutMillisFast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A point in time as epoch millis; 0 means empty. Day boundaries and strings come from RTime, so a
 * TimeX shows the same as the Long it holds. The value is mutable: += moves this object, while +
 * and the day functions return new ones.
 */
data class TimeX(var time: Long = 0L) : Comparable<TimeX> {

    override fun compareTo(other: TimeX): Int = time.compareTo(other.time)

    operator fun compareTo(other: Long): Int = time.compareTo(other)

    operator fun plus(millis: Long): TimeX = TimeX(time + millis)

    operator fun minus(millis: Long): TimeX = TimeX(time - millis)

    operator fun minus(other: TimeX): Long = time - other.time

    operator fun plusAssign(millis: Long) {
        time += millis
    }

    fun isEmpty(): Boolean = time == 0L

    fun isNotEmpty(): Boolean = time != 0L

    val timeOrNull: Long? get() = if (time == 0L) null else time

    //region Days
    // An open end (Long.MAX_VALUE, see parseFromDateOrMax) stays as it is at the day borders.
    val startOfDay: TimeX get() = if (time == Long.MAX_VALUE) copy() else TimeX(RTime.startOfDay(time))

    val endOfDay: TimeX get() = if (time == Long.MAX_VALUE) copy() else TimeX(RTime.endOfDay(time))

    val startOfWeek: TimeX get() = TimeX(RTime.startOfWeek(time))

    /** Start of the day that holds this time moved by [shiftMillis]. */
    fun startOfDay(shiftMillis: Long): TimeX = TimeX(RTime.startOfDay(time + shiftMillis))

    val isStartOfDay: Boolean get() = RTime.isStartOfDay(time)

    /** Millis passed since the local midnight. */
    val sinceMidnight: Long get() = time - RTime.startOfDay(time)

    /**
     * The end is the next midnight when [exclusiveEnd] (for "time < end"), else the day's last
     * millisecond.
     */
    fun startAndEndOfDay(exclusiveEnd: Boolean = true): Pair<TimeX, TimeX> =
        RTime.startAndEndOfDay(time).let { (start, end) ->
            TimeX(start) to TimeX(if (exclusiveEnd) end else RTime.endOfDay(time))
        }

    /** Calendar days, so a day with a DST change keeps its wall-clock time. */
    fun addDay(days: Int = 1): TimeX = addDHMS(days)

    fun addDHMS(days: Int, hours: Int = 0, minutes: Int = 0, seconds: Int = 0): TimeX =
        Calendar.getInstance().let {
            it.timeInMillis = time
            it.add(Calendar.DAY_OF_MONTH, days)
            TimeX(it.timeInMillis + ((hours * 60L + minutes) * 60L + seconds) * 1000L)
        }

    fun nextStartOfDay(): TimeX = startOfDay.addDay(1).startOfDay

    fun prevStartOfDay(): TimeX = startOfDay.addDay(-1).startOfDay

    /** Rounded down to the start of its [intervalMinutes] interval within the hour. */
    fun startOfInterval(intervalMinutes: Int = 15): TimeX = TimeX(time.timeStartInterval(intervalMinutes))
    //endregion

    //region Comparison
    /** Both ends are included. */
    fun isIn(since: TimeX, till: TimeX): Boolean = time >= since.time && time <= till.time

    fun notLessThan(other: TimeX): TimeX = if (time < other.time) other.copy() else copy()

    fun minOf(other: TimeX): TimeX = TimeX(kotlin.comparisons.minOf(time, other.time))

    fun minOf(other: Long): TimeX = TimeX(kotlin.comparisons.minOf(time, other))
    //endregion

    //region Strings
    val dtz: String get() = time.dtz

    val flexDt: String get() = time.flexDt

    val flexDtz: String get() = time.flexDtz

    val dateMonthDay: String get() = time.dateMonthDay

    val toRFCWithoutMillisFast: String get() = time.toRFCWithoutMillisFast

    val toRFC3339WithMillisAndTimezone: String get() = RTime.dateTimeInRFC3339WithMillisAndTimezone(time)

    /** 1..7, Sunday .. Saturday. */
    fun dayOfWeek(): Int = RTime.dayOfWeek(time)

    fun dayToStringDetail(withDayOfWeek: Boolean? = null): String = RTime.dayToStringDetail(time, withDayOfWeek)

    fun toStringTime(): String = RTime.toStringTime(time)

    infix fun periodTo(till: TimeX): String = RTime.periodStrZ(time, till.time)

    infix fun periodFlexToZ(till: TimeX): String = RTime.periodFlexStrZ(time, till.time)

    infix fun periodFlexTo(till: TimeX): String = RTime.periodFlexStr(time, till.time)

    override fun toString(): String = time.dtz
    //endregion

    companion object {
        private const val FORMAT_DATE = "yyyy-MM-dd"

        /** A new object on each access, as a TimeX can be changed in place. */
        val empty: TimeX get() = TimeX(0L)

        @get:JvmName("exactTimeX")
        val exact: TimeX get() = TimeX(RTime.exact)

        fun getExact(): TimeX = exact

        @get:JvmName("longAsTimeX")
        val Long.asTimeX: TimeX get() = TimeX(this)

        fun getAsTimeX(time: Long): TimeX = TimeX(time)

        /**
         * Reads an RFC 3339 date-time or a plain local date (yyyy-MM-dd). Null for null, blank or
         * unreadable text.
         */
        fun parseFromDate(value: String?): TimeX? {
            if (value.isNullOrBlank()) return null
            RTime.parseFromRFC3339(value).let { if (it != 0L) return TimeX(it) }
            return try {
                SimpleDateFormat(FORMAT_DATE, Locale.US).parse(value)?.let { TimeX(it.time) }
            } catch (e: Exception) {
                null
            }
        }

        /** An absent date gives the largest time, i.e. no end. */
        fun parseFromDateOrMax(value: String?): TimeX = parseFromDate(value) ?: TimeX(Long.MAX_VALUE)

        /**
         * SQL condition on the column "time": from [since], up to [till] when given. Null when
         * [since] is empty and there is no till.
         */
        fun periodToSql(since: TimeX, till: TimeX?): String? = when {
            till == null || till.isEmpty() -> if (since.isEmpty()) null else "time >= ${since.time}"
            else -> "time >= ${since.time} AND time <= ${till.time}"
        }
    }
}
