/*
 * Converts epoch-millisecond timestamps to and from text, and computes day, week and month
 * boundaries in the device's default time zone. The current time comes from exact. It takes the
 * server time from MainApplication first, then RTimeGPS, then the device clock, and treats 0 as
 * "not available". Most string extensions reuse two cached Calendar instances, dtFast and
 * dtFastRFC. Each call overwrites the instance's time before reading fields, so calls share that
 * state, and resetCalendarCache replaces both instances. The locale-dependent DateFormat fields
 * are lateinit, so initClass must run before toStringTime, dayToStringDetail or
 * dayToStringDetailWithTime. RFC 3339 text is parsed by trying four SimpleDateFormat patterns in a
 * fixed order.
 */
package com.renvabex.tochki.util

import android.content.Context
import android.os.Build
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.math.abs

object RTime {

    /**
     * The quoted 'Z' is a literal letter, so the two WITHOUT_TZ patterns read no offset from the
     * text. The parsers built from them are given the UTC zone in mRFC3339Formats.
     */
    private const val FORMAT_RFC3339_WITHOUT_MILLIS_WITHOUT_TZ =
        "yyyy-MM-dd'T'HH:mm:ss'Z'"
    private const val FORMAT_RFC3339_WITHOUT_MILLIS_WITH_TZ =
        "yyyy-MM-dd'T'HH:mm:ssZ"
    private const val FORMAT_RFC3339_WITH_MILLIS_WITHOUT_TZ =
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val FORMAT_RFC3339_WITH_MILLIS_WITH_TZ =
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    /**
     * This pattern has no zone field; the sdfValueHTTPHeader getter sets the zone on the formatter
     * instead.
     */
    private const val FORMAT_VALUE_HTTP_HEADER_IF_MODIFIED_SINCE =
        "EEE, dd MMM yyyy HH:mm:ss"
    /**
     * A new formatter is built on each access. Its zone is a copy of the default zone with the raw
     * offset forced to 0.
     */
    val sdfValueHTTPHeader: SimpleDateFormat
        get() = SimpleDateFormat(FORMAT_VALUE_HTTP_HEADER_IF_MODIFIED_SINCE, Locale.US).also {
            it.timeZone = TimeZone.getDefault().apply { rawOffset = 0 }
        }

    /**
     * The order matters to parseFromRFC3339, where the first pattern that parses wins. The two
     * patterns with a numeric offset come before the two that read a literal Z as UTC.
     * toRFCWithoutMillis formats with index 3, which has no millis, a literal Z and the UTC zone.
     */
    private val mRFC3339Formats = listOf(
        SimpleDateFormat(FORMAT_RFC3339_WITH_MILLIS_WITH_TZ, Locale.US),
        SimpleDateFormat(FORMAT_RFC3339_WITHOUT_MILLIS_WITH_TZ, Locale.US),
        SimpleDateFormat(FORMAT_RFC3339_WITH_MILLIS_WITHOUT_TZ, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") },
        SimpleDateFormat(FORMAT_RFC3339_WITHOUT_MILLIS_WITHOUT_TZ, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    )

    /**
     * dtFast is shared by the field-based extension getters below, and dtFastRFC only by
     * toRFCWithoutMillisFast. Each keeps the default zone it had when it was created until
     * resetCalendarCache runs.
     */
    private var dtFast = Calendar.getInstance()
    private var dtFastRFC = Calendar.getInstance()

    /**
     * This is computed once, when the object is initialised, from the raw offset alone, so
     * daylight saving is not included. For example, a raw offset of 10800000 divides evenly by
     * 3600000, which gives "z3". A raw offset of 19800000 does not divide evenly, so 5.5 is passed
     * to fr1.
     */
    val timeZoneValueStr: String = TimeZone.getDefault().rawOffset.toLong().let {
        "z" + (if ((it % 3600000) == 0L) (it / 3600000).toString() else (it.toDouble() / 3600000).fr1)
    }

    /**
     * These six formatters are assigned only in initClass; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMasterTimeOnly: DateFormat
    private lateinit var mMasterWeek: DateFormat
    private lateinit var mMasterWeekFull: DateFormat
    private lateinit var mMasterShortYear: DateFormat
    private lateinit var mMasterLongWithoutYear: DateFormat
    private lateinit var mMasterMediumWithoutYear: DateFormat
    const val NUMBER_OF_MILLIS_IN_HOUR = 3600000L
    const val NUMBER_OF_MILLIS_IN_DAY = NUMBER_OF_MILLIS_IN_HOUR * 24
    const val NUMBER_OF_MILLIS_IN_MINUTE = 60000L
    const val TIME_2000_01_01 = 946684800000
    /**
     * This placeholder is returned by the *OrDef helpers and flexDtOrDash when there is no time to
     * show.
     */
    const val EMPTY_DATE_TIME_VIEW = "---"

    /**
     * Locale.getDefault() is captured when this runs, so the formatters keep that locale until
     * initClass is called again.
     */
    fun initClass() {
        mMasterTimeOnly = DateFormat.getTimeInstance(DateFormat.SHORT)
        mMasterWeek = SimpleDateFormat("EEE", Locale.getDefault())
        mMasterWeekFull = SimpleDateFormat("EEEE", Locale.getDefault())
        mMasterShortYear = getShortDateFormatShortYear()
        mMasterLongWithoutYear = getLongDateFormatWithoutYear()
        mMasterMediumWithoutYear = getMediumDateFormatWithoutYear()
    }

    /**
     * Finds whether the locale's MEDIUM date pattern puts the day before the month, then replaces
     * the whole pattern with the day and the full month name. For example, "d MMM y" has 'd' at
     * index 0, before 'M' at index 2, which gives "d MMMM". If the pattern has no 'd', indexOf
     * returns -1 and the day goes first. The cast throws ClassCastException if the platform
     * returns another DateFormat subclass.
     */
    private fun getLongDateFormatWithoutYear(): DateFormat {
        val formatter =
            DateFormat.getDateInstance(DateFormat.MEDIUM) as SimpleDateFormat
        val shortMonth =
            formatter.toPattern().indexOf("d") < formatter.toPattern().indexOf("M")
        formatter.applyPattern(if (shortMonth) "d MMMM" else "MMMM d")
        return formatter
    }

    /**
     * Uses the same day-before-month test as getLongDateFormatWithoutYear, but yields a numeric
     * month separated by a dot.
     */
    private fun getMediumDateFormatWithoutYear(): DateFormat {
        val formatter =
            DateFormat.getDateInstance(DateFormat.MEDIUM) as SimpleDateFormat
        val shortMonth =
            formatter.toPattern().indexOf("d") < formatter.toPattern().indexOf("M")
        formatter.applyPattern(if (shortMonth) "d.MM" else "MM.d")
        return formatter
    }

    /**
     * Every run of 'y' becomes "yy", so "dd.MM.yyyy" turns into "dd.MM.yy" and "M/d/y" turns into
     * "M/d/yy".
     */
    private fun getShortDateFormatShortYear(): DateFormat {
        val formatter =
            DateFormat.getDateInstance(DateFormat.SHORT) as SimpleDateFormat
        formatter.applyPattern(formatter.toPattern().replace(Regex("y+"), "yy"))
        return formatter
    }

    /**
     * This is the raw device clock, with no server or GPS correction.
     */
    val local: Long
        get() = Calendar.getInstance().timeInMillis

    /**
     * When neither the server nor GPS has a time, both report 0 and this falls back to the device
     * clock.
     */
    val exact: Long
        get() = exactTimeFromServerOrGPS.let { if (it == 0L) Calendar.getInstance().timeInMillis else it }

    /**
     * The exact property already compiles to a JVM getter named getExact, so this function needs
     * another JVM name to avoid a clash.
     */
    @JvmName("exactNow")
    fun getExact(): Long = exact

    /**
     * This can still be 0 when both the server time and RTimeGPS.time are 0.
     */
    val exactTimeFromServerOrGPS: Long
        get() {
            return fromServer.let { if (it == 0L) RTimeGPS.time else it }
        }

    val fromServer: Long
        get() = MainApplication.getServerTime()

    /**
     * Times more than 24 hours apart are rejected without building a Calendar. Closer times still
     * need the midnight comparison: 23:00 and 01:00 on the next day are only 2 hours apart, but
     * their start-of-day values differ, so the result is false.
     */
    fun isSameDay(time1: Long, time2: Long): Boolean {
        if (abs(time1 - time2) > NUMBER_OF_MILLIS_IN_DAY) return false
        return startOfDay(time1) == startOfDay(time2)
    }

    /**
     * The local function reuses one Calendar for both years, so the two lookups run one after the
     * other.
     */
    fun isSameYear(time1: Long, time2: Long): Boolean {
        val cal = Calendar.getInstance()

        fun yearOf(t: Long): Int {
            cal.timeInMillis = t
            return cal.get(Calendar.YEAR)
        }

        return yearOf(time1) == yearOf(time2)
    }

    /**
     * Clears the time fields in the default zone, which gives local midnight of the same calendar
     * day.
     */
    fun startOfDay(value: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = value
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Inside the object, this resolves to the member function startOfDay(Long), not to itself.
     */
    val Long.startOfDay: Long get() = startOfDay(this)

    /**
     * On the JVM, the getter of the startOfDay extension would have the same signature as this
     * function, so JvmName keeps the two apart.
     */
    @JvmName("startOfDayOf")
    fun getStartOfDay(value: Long): Long = startOfDay(value)

    /**
     * True only when time is exactly local midnight, down to the millisecond.
     */
    fun isStartOfDay(time: Long): Boolean {
        return startOfDay(time) - time == 0L
    }

    /**
     * Adds a fixed 24 hours minus 1 ms to local midnight. Starting from 00:00:00.000, this gives
     * 23:59:59.999.
     */
    fun endOfDay(value: Long): Long {
        var retVal = startOfDay(value) + NUMBER_OF_MILLIS_IN_DAY - 1

        return retVal
    }

    val Long.endOfDay: Long get() = endOfDay(this)

    @JvmName("endOfDayOf")
    fun getEndOfDay(value: Long): Long = endOfDay(value)
    /**
     * month is 1-based here, so 1 is subtracted for Calendar. The default Calendar is lenient, so
     * an out-of-range day rolls forward. For example, month 2 with day 30 in a non-leap year gives
     * day 2 of month 3.
     */
    fun timeAt(year: Int, month: Int, day: Int, h: Int = 0, m: Int = 0, s: Int = 0): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month - 1)
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.HOUR_OF_DAY, h)
        cal.set(Calendar.MINUTE, m)
        cal.set(Calendar.SECOND, s)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }


    /**
     * The day is the one containing value in the default zone. Setting ZONE_OFFSET last makes that
     * offset, in place of the zone's raw offset, turn the cleared fields back into millis.
     */
    fun startOfDay(value: Long, zoneOffset: Int): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = value
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal[Calendar.ZONE_OFFSET] = zoneOffset
        return cal.timeInMillis
    }

    /**
     * Steps back whole 24-hour days from local midnight to the locale's first day of the week. For
     * example, in a locale that starts weeks on Monday (firstDayOfWeek = 2), a Sunday (1) gives (1
     * - 2 + 7) % 7 = 6 days back.
     */
    fun startOfWeek(value: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = startOfDay(value)
        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
        val firstDayOfWeek = cal.firstDayOfWeek
        // Adding 7 before % 7 keeps the count non-negative when dayOfWeek is smaller than
        // firstDayOfWeek.
        return cal.timeInMillis - NUMBER_OF_MILLIS_IN_DAY * ((dayOfWeek - firstDayOfWeek + 7) % 7)
    }

    /**
     * Starts from the end of the given day, then moves by whole days to the last day of its month.
     * On day 10 of a 30-day month, that is the end of day 10, minus 10 days, plus 30 days, which
     * is the end of day 30.
     */
    fun endOfMonth(value: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = endOfDay(value)
        val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH).toLong()
        val currentDay = cal.get(Calendar.DAY_OF_MONTH).toLong()
        return cal.timeInMillis - currentDay * NUMBER_OF_MILLIS_IN_DAY + maxDay * NUMBER_OF_MILLIS_IN_DAY
    }

    /**
     * Calendar.add moves to the following calendar day and wraps the year. The result is true only
     * when timeNext falls on that day of year in that year. For example, the last day of a year is
     * followed by day 1 of the next year.
     */
    fun isNextDay(timeNow: Long, timeNext: Long): Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timeNow
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val dayNow = cal.get(Calendar.DAY_OF_YEAR)
        val yearNow = cal.get(Calendar.YEAR)
        cal.timeInMillis = timeNext
        val dayNext = cal.get(Calendar.DAY_OF_YEAR)
        return dayNext == dayNow && cal.get(Calendar.YEAR) == yearNow
    }

    /**
     * Unlike endOfDay, the end here is start plus a full 24 hours, so it is the next midnight,
     * meant as an exclusive bound.
     */
    fun startAndEndOfDay(value: Long): Pair<Long, Long> {
        val start = startOfDay(value)
        val end = start + NUMBER_OF_MILLIS_IN_DAY
        return Pair(start, end)
    }

    /**
     * Depends on initClass for mMasterTimeOnly. The AM/PM rewrite happens only on API level 23 and
     * reads strings through MainApplication.context.
     */
    fun toStringTime(value: Long): String {
        fun Context.localizeAmPm(time: String): String {
            val am = getString(R.string.time_format_am)
            val pm = getString(R.string.time_format_pm)
            // With ignoreCase set, lowercase "am" and "pm" are also replaced with the localized
            // strings.
            return time.replace("AM", am, ignoreCase = true).replace("PM", pm, ignoreCase = true)
        }

        return mMasterTimeOnly.format(Date(value))
            .let { time -> if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) MainApplication.context.localizeAmPm(time) else time }
    }

    /**
     * A new formatter is built per call. The quoted 'z' prints the letter z before the numeric
     * offset written by Z.
     */
    fun toStringDebugDetailed(value: Long): String =
        SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS 'z'Z",
            Locale.getDefault()
        ).format(Date(value))

    fun toStringDebugWithoutMillis(value: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss 'z'Z", Locale.getDefault()).format(Date(value))

    fun toStringShortDateLongTime(value: Long): String =
        SimpleDateFormat("MM-dd'T'HH:mm:ss 'z'Z", Locale.getDefault()).format(Date(value))

    fun toStringShortDateMediumTime(value: Long): String =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(value))

    fun toRFCWithoutMillis(value: Long): String =
        mRFC3339Formats[3].format(Date(value))

    /**
     * Builds a "+hh:mm" offset. For example, -16200000 ms is 270 minutes, which gives '-', hour 4
     * and minute 30, each passed to fr2.
     */
    private fun gmtOffsetString(offsetMillis: Int): String {
        val offsetMinutes: Int = abs(offsetMillis) / 60000
        val gmt = if (offsetMillis < 0) '-' else '+'

        val hour = offsetMinutes / 60
        val minute = offsetMinutes % 60
        return gmt.toString() + hour.fr2 + ":" + minute.fr2
    }

    /**
     * Integer division truncates toward zero for negative values as well.
     */
    val Long.seconds get() = this / 1000
    /**
     * The string is built by hand from dtFastRFC's fields, in the zone that instance was created
     * with, and ends with the literal letter Z.
     */
    val Long.toRFCWithoutMillisFast: String
        get() {
            dtFastRFC.timeInMillis = this
            return dtFastRFC[Calendar.YEAR].toString() + "-" + (dtFastRFC[Calendar.MONTH] + 1).fr2 + "-" +
                    dtFastRFC[Calendar.DAY_OF_MONTH].fr2 + "T" +
                    dtFastRFC[Calendar.HOUR_OF_DAY].fr2 + ":" +
                    dtFastRFC[Calendar.MINUTE].fr2 + ":" + dtFastRFC[Calendar.SECOND].fr2 + "Z"
        }

    /**
     * A fixed zone of tzOffsetMillis, without daylight saving, gives the fields. The same offset
     * is appended as the suffix, so the fields and the suffix agree.
     */
    fun Long.toRFCWithTZ(tzOffsetMillis: Int): String {
        val tzLocal: TimeZone = SimpleTimeZone(tzOffsetMillis, "")
        val dt = Calendar.getInstance(tzLocal)
        dt.timeInMillis = this
        val y = dt[Calendar.YEAR].toString()
        val M = (dt[Calendar.MONTH] + 1).fr2
        val d = dt[Calendar.DAY_OF_MONTH].fr2
        val h = dt[Calendar.HOUR_OF_DAY].fr2
        val m = dt[Calendar.MINUTE].fr2
        val s = dt[Calendar.SECOND].fr2
        // Prefixing "00" and keeping the last three characters pads the milliseconds: 5 ms gives
        // "005", and 123 gives "00123", then "123".
        val ms = "00${this % 1000}".takeLast(3)
        // The milliseconds and the offset are joined with no space, and the offset contains a
        // colon, as in ".005+03:00".
        val str = y + "-" + M + "-" + d + "T" + h + ":" + m + ":" + s + "." + ms + gmtOffsetString(tzOffsetMillis)
        return str
    }

    fun Long.toStringTimeHHMM(): String = toStringTime(this)

    /**
     * These infix forms let callers write start periodTo end.
     */
    infix fun Long.periodTo(endTime: Long): String = periodStrZ(this, endTime)
    infix fun Long.periodFlexTo(endTime: Long): String = periodFlexStrZ(this, endTime)

    /**
     * The start is always written in full with its zone. The end is shortened: a time only on the
     * same day, month-day and time in the same year, and otherwise a full date and time.
     */
    fun periodStrZ(since: Long, till: Long): String =
        since.dtz + " - " + if (isSameDay(since, till)) till.timeHMS else if (isSameYear(since, till)) till.dtShort else till.dt

    /**
     * The n variants drop a time of exactly 00:00:00. An end at midnight on the same day makes
     * timeHMSn empty, so the result ends in " - ".
     */
    fun periodFlexStrZ(since: Long, till: Long): String =
        since.flexDtzn + " - " + if (isSameDay(since, till)) till.timeHMSn else if (isSameYear(since, till)) till.dtShortn else till.dtn

    /**
     * Same shape as periodFlexStrZ, but the start uses flexDt, which has no zone suffix.
     */
    fun periodFlexStr(since: Long, till: Long): String =
        since.flexDt + " - " + if (isSameDay(since, till)) till.timeHMSn else if (isSameYear(since, till)) till.dtShortn else till.dtn

    /**
     * Builds the period from [fromDay] till the end of [toDay]; [toDay] 0 means the current day.
     * A day after the current day of month is taken from the previous month.
     */
    fun periodFromDays(fromDay: Int, toDay: Int): Pair<Long, Long>? {
        // Day numbers must be between 1 and 31; toDay may also be 0, which stands for the current
        // day.
        if (fromDay < 1 || fromDay > 31 || (toDay != 0 && (toDay < 1 || toDay > 31)))
            return null
        val currentMillis = exact
        val cal = Calendar.getInstance()
        cal.timeInMillis = currentMillis
        val currentDay = cal.get(Calendar.DAY_OF_MONTH) // 1, 31
        val currentMonth = cal.get(Calendar.MONTH) // 0 - 11
        val currentYear = cal.get(Calendar.YEAR)
        val endDay = if (toDay == 0) currentDay else toDay

        data class YearAndMonth(val month: Int, val year: Int)

        // Despite its name, the parameter is a day of month. Days later than today are placed in
        // the previous month, and month 0 wraps to month 11 of the previous year. For example, on
        // day 10 of month 0, a day of 25 gives month 11 of the year before.
        fun yearAndMonth(month: Int) = if (month > currentDay) {
            val previousMonthValue = currentMonth - 1
            if (previousMonthValue < 0) YearAndMonth(11, currentYear - 1)
            else YearAndMonth(previousMonthValue, currentYear)
        }
        else YearAndMonth(currentMonth, currentYear)
        val yearAndMonthForFrom = yearAndMonth(fromDay)
        val yearAndMonthForTo = yearAndMonth(endDay)
        // Rejects a day the chosen month lacks: day 31 taken from a 30-day previous month returns
        // null.
        if (fromDay > lastDayOfMonth(yearAndMonthForFrom.month, yearAndMonthForFrom.year))
            return null
        if (endDay > lastDayOfMonth(yearAndMonthForTo.month, yearAndMonthForTo.year))
            return null
        // Adds 1 to the month because timeAt expects months numbered from 1.
        val startTime = timeAt(yearAndMonthForFrom.year, yearAndMonthForFrom.month + 1, fromDay)
        val endTime = endOfDay(timeAt(yearAndMonthForTo.year, yearAndMonthForTo.month + 1, endDay))
        return Pair(startTime, endTime)
    }

    /**
     * Day 1 is set so that today's day of month cannot roll a short month over to the next one
     * before getActualMaximum reads the month length.
     */
    fun lastDayOfMonth(month0: Int, year: Int): Int = Calendar.getInstance().let { cal ->
        cal[Calendar.YEAR] = year
        cal[Calendar.MONTH] = month0
        cal[Calendar.DAY_OF_MONTH] = 1
        cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * New instances pick up whatever the default time zone is at this call.
     */
    fun resetCalendarCache() {
        dtFast = Calendar.getInstance()
        dtFastRFC = Calendar.getInstance()

    }

    /**
     * Reads the hour, minute and second in dtFast's zone, overwriting its time.
     */
    val Long.hms: Triple<Int, Int, Int>
        get() {
            dtFast.timeInMillis = this
            return Triple(
                dtFast[Calendar.HOUR_OF_DAY],
                dtFast[Calendar.MINUTE],
                dtFast[Calendar.SECOND]
            )
        }

    val Long.minutes
        get() = dtFast.let {
            it.timeInMillis = this
            it[Calendar.MINUTE]
        }

    val Long.hours
        get() = dtFast.let {
            it.timeInMillis = this
            it[Calendar.HOUR_OF_DAY]
        }

    /**
     * Rounds the time down to the start of its interval within the hour. For 10:37:42.500 with an
     * interval of 15, it removes 37 minutes and the seconds and millis, then adds (37 / 15) * 15 =
     * 30 minutes, which gives 10:30:00.000. An interval of 0 throws ArithmeticException.
     */
    fun Long.timeStartInterval(intervalMinutes: Int = 15) =
        minutes.let { minutes ->
            this - minutes * 60 * 1000 - this % 60000 + (minutes / intervalMinutes) * intervalMinutes * 60 * 1000
        }

    /**
     * Shows only the parts that differ from the current date from exact: the time alone for today,
     * month-day and time for another day this year, and the full date otherwise. Month and day are
     * compared as their formatted strings.
     */
    val Long.flexDt: String get() {
        dtFast.timeInMillis = exact
        val currentYear = dtFast[Calendar.YEAR]
        val currentMonth = (dtFast[Calendar.MONTH] + 1).fr2
        val currentDayOfMonth = dtFast[Calendar.DAY_OF_MONTH].fr2

        dtFast.timeInMillis = this
        val year = dtFast[Calendar.YEAR]
        val month = (dtFast[Calendar.MONTH] + 1).fr2
        val dayOfMonth = dtFast[Calendar.DAY_OF_MONTH].fr2

        val hours = dtFast[Calendar.HOUR_OF_DAY].fr2
        val minutes = dtFast[Calendar.MINUTE].fr2
        val seconds = dtFast[Calendar.SECOND].fr2

        return if (year == currentYear) {
            if (month == currentMonth && dayOfMonth == currentDayOfMonth)
                "$hours:$minutes:$seconds"
            else
                "$month-$dayOfMonth $hours:$minutes:$seconds"
        } else "$year-$month-$dayOfMonth $hours:$minutes:$seconds"
    }
    /**
     * A null receiver yields the "---" placeholder.
     */
    val Long?.flexDtOrDash get() = if (this != null) this.flexDt else EMPTY_DATE_TIME_VIEW

    /**
     * Same layout as flexDt with a " z<offset>" suffix. The offset comes from ZONE_OFFSET, so
     * daylight saving is not included; for example, 19800000 becomes 5.5, formatted by fr1.
     */
    val Long.flexDtz: String get() {
        dtFast.timeInMillis = exact
        val currentYear = dtFast[Calendar.YEAR]
        val currentMonth = (dtFast[Calendar.MONTH] + 1).fr2
        val currentDayOfMonth = dtFast[Calendar.DAY_OF_MONTH].fr2

        dtFast.timeInMillis = this
        val year = dtFast[Calendar.YEAR]
        val month = (dtFast[Calendar.MONTH] + 1).fr2
        val dayOfMonth = dtFast[Calendar.DAY_OF_MONTH].fr2

        val hours = dtFast[Calendar.HOUR_OF_DAY].fr2
        val minutes = dtFast[Calendar.MINUTE].fr2
        val seconds = dtFast[Calendar.SECOND].fr2

        val tzOffset = dtFast[Calendar.ZONE_OFFSET]

        val tzOffsetStr = tzOffset.toLong().let {
            if ((it % 3600000) == 0L) (it / 3600000).toString() else (tzOffset.toDouble() / 3600000).fr1
        }

        return if (year == currentYear) {
            if (month == currentMonth && dayOfMonth == currentDayOfMonth)
                "$hours:$minutes:$seconds z$tzOffsetStr"
            else
                "$month-$dayOfMonth $hours:$minutes:$seconds z$tzOffsetStr"
        } else "$year-$month-$dayOfMonth $hours:$minutes:$seconds z$tzOffsetStr"
    }

    /**
     * Same as flexDtz, except that a time of exactly 00:00:00 is left out, leaving just
     * "z<offset>" after any date part.
     */
    val Long.flexDtzn: String get() {
        dtFast.timeInMillis = exact
        val currentYear = dtFast[Calendar.YEAR]
        val currentMonth = (dtFast[Calendar.MONTH] + 1).fr2
        val currentDayOfMonth = dtFast[Calendar.DAY_OF_MONTH].fr2

        dtFast.timeInMillis = this
        val year = dtFast[Calendar.YEAR]
        val month = (dtFast[Calendar.MONTH] + 1).fr2
        val dayOfMonth = dtFast[Calendar.DAY_OF_MONTH].fr2

        val hours = dtFast[Calendar.HOUR_OF_DAY]
        val minutes = dtFast[Calendar.MINUTE]
        val seconds = dtFast[Calendar.SECOND]

        val tzOffset = dtFast[Calendar.ZONE_OFFSET]

        val tzOffsetStr = tzOffset.toLong().let {
            if ((it % 3600000) == 0L) (it / 3600000).toString() else (tzOffset.toDouble() / 3600000).fr1
        }

        val timeTz = if (hours == 0 && minutes == 0 && seconds == 0)
            "z$tzOffsetStr"
        else
            "${hours.fr2}:${minutes.fr2}:${seconds.fr2} z$tzOffsetStr"

        return if (year == currentYear) {
            if (month == currentMonth && dayOfMonth == currentDayOfMonth)
                timeTz
            else
                "$month-$dayOfMonth $timeTz"
        } else "$year-$month-$dayOfMonth $timeTz"
    }

    /**
     * Always the full date, time and zone suffix, with no comparison against the current time.
     */
    val Long.dtz: String
        get() {
            dtFast.timeInMillis = this
            val year = dtFast[Calendar.YEAR].toString()
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            val hours = dtFast[Calendar.HOUR_OF_DAY].fr2
            val minutes = dtFast[Calendar.MINUTE].fr2
            val seconds = dtFast[Calendar.SECOND].fr2
            val tzOffset = dtFast[Calendar.ZONE_OFFSET]
            return "$year-$month-$day $hours:$minutes:$seconds z${
                tzOffset.toLong().let {
                    if ((it % 3600000) == 0L) (it / 3600000).toString() else (tzOffset.toDouble() / 3600000).fr1
                }
            }"
        }

    /**
     * JvmName avoids a clash with the JVM getter of the dtz extension.
     */
    @JvmName("dtzOf")
    fun getDtz(value: Long): String = value.dtz

    /**
     * A time of 0 is treated as "no value" and returns def in place of a formatted string.
     */
    fun Long.dtzOrDef(def: String = EMPTY_DATE_TIME_VIEW) = if (this != 0L) dtz else def
    fun Long.dtOrDef(def: String = EMPTY_DATE_TIME_VIEW) = if (this != 0L) dt else def
    fun Long.flexDtOrDef(def: String = EMPTY_DATE_TIME_VIEW) = if (this != 0L) flexDt else def
    val Long.dtzOrEmpty get() = if (this != 0L) dtz else ""

    val Long.dt: String
        get() {
            dtFast.timeInMillis = this
            val year = dtFast[Calendar.YEAR].toString()
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            val hours = dtFast[Calendar.HOUR_OF_DAY].fr2
            val minutes = dtFast[Calendar.MINUTE].fr2
            val seconds = dtFast[Calendar.SECOND].fr2
            return "$year-$month-$day $hours:$minutes:$seconds"
        }

    val Long.dtn: String
        get() {
            dtFast.timeInMillis = this
            val year = dtFast[Calendar.YEAR].toString()
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            val hours = dtFast[Calendar.HOUR_OF_DAY]
            val minutes = dtFast[Calendar.MINUTE]
            val seconds = dtFast[Calendar.SECOND]
            return when {
                hours == 0 && minutes == 0 && seconds == 0 -> "$year-$month-$day"
                else -> "$year-$month-$day ${hours.fr2}:${minutes.fr2}:${seconds.fr2}"
            }
        }

    /**
     * A compact form: a two-digit year, month and day, then an underscore, then hour, minute and
     * second.
     */
    val Long.dtId: String
        get() {
            dtFast.timeInMillis = this
            val year = (dtFast[Calendar.YEAR] % 100).fr2
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            val hours = dtFast[Calendar.HOUR_OF_DAY].fr2
            val minutes = dtFast[Calendar.MINUTE].fr2
            val seconds = dtFast[Calendar.SECOND].fr2
            return "$year$month$day" + "_" + "$hours$minutes$seconds"
        }

    val Long.dtzShort: String
        get() {
            dtFast.timeInMillis = this
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            val hours = dtFast[Calendar.HOUR_OF_DAY].fr2
            val minutes = dtFast[Calendar.MINUTE].fr2
            val seconds = dtFast[Calendar.SECOND].fr2
            val tzOffset = dtFast[Calendar.ZONE_OFFSET]
            return "$month-$day $hours:$minutes:$seconds z${
                tzOffset.toLong().let {
                    if ((it % 3600000) == 0L) (it / 3600000).toString() else (tzOffset.toDouble() / 3600000).fr1
                }
            }"
        }

    val Long.dtShort: String
        get() {
            dtFast.timeInMillis = this
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            val hours = dtFast[Calendar.HOUR_OF_DAY].fr2
            val minutes = dtFast[Calendar.MINUTE].fr2
            val seconds = dtFast[Calendar.SECOND].fr2
            return "$month-$day $hours:$minutes:$seconds"
        }

    /**
     * The date alone is returned when the time is exactly 00:00:00.
     */
    val Long.dtShortn: String
        get() {
            dtFast.timeInMillis = this
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            val hours = dtFast[Calendar.HOUR_OF_DAY]
            val minutes = dtFast[Calendar.MINUTE]
            val seconds = dtFast[Calendar.SECOND]
            return when {
                hours == 0 && minutes == 0 && seconds == 0 -> "$month-$day"
                else -> "$month-$day ${hours.fr2}:${minutes.fr2}:${seconds.fr2}"
            }
        }

    /**
     * return yyMMdd format date
     * */
    val Long.datePrefix: String
        get() {
            dtFast.timeInMillis = this
            val year = (dtFast[Calendar.YEAR] % 100).fr2
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            return "$year$month$day"
        }

    /**
     * return dd.MM.yy format date
     * */
    val Long.date: String
        get() {
            dtFast.timeInMillis = this
            val year = (dtFast[Calendar.YEAR] % 100).fr2
            val month = (dtFast[Calendar.MONTH] + 1).fr2
            val day = dtFast[Calendar.DAY_OF_MONTH].fr2
            return "$day.$month.$year"
        }

    val Long.timeHMS
        get() = dtFast.let {
            it.timeInMillis = this
            "${it[Calendar.HOUR_OF_DAY].fr2}:${it[Calendar.MINUTE].fr2}:${it[Calendar.SECOND].fr2}"
        }

    /**
     * Returns an empty string at exactly midnight, which lets the period builders show only the
     * date.
     */
    val Long.timeHMSn
        get() = dtFast.let {
            it.timeInMillis = this
            val hours = it[Calendar.HOUR_OF_DAY]
            val minutes = it[Calendar.MINUTE]
            val seconds = it[Calendar.SECOND]
            when {
                hours == 0 && minutes == 0 && seconds == 0 -> ""
                else -> "${hours.fr2}:${minutes.fr2}:${seconds.fr2}"
            }

        }

    /**
     * Hours are dropped, because minutes are taken modulo 60. Seconds are padded with takeLast(2).
     * For example, 3725000 ms is 3725 s, which gives minute 2 and "05", so the result is "2:05".
     */
    val Long.mmSS get() = (this / 1000L)
        .let {
            "${(it - it % 60) / 60 % 60}:" + "0${it % 60}".takeLast(2)
        }

    val Long.dateShort
        get() = dtFast.let {
            it.timeInMillis = this
            "${it[Calendar.YEAR]}-${(it[Calendar.MONTH] + 1).fr2}-${it[Calendar.DAY_OF_MONTH].fr2}"
        }

    val Long.dateMonthDay
        get() = dtFast.let {
            it.timeInMillis = this
            "${(it[Calendar.MONTH] + 1).fr2}-${it[Calendar.DAY_OF_MONTH].fr2}"
        }

    val Long.debugDtz get() = "$this ($dtz)"

    /**
     * A given offset replaces the raw offset of a copy of the default zone, whose daylight rules
     * still apply. A null offset uses the default Calendar. Returns Calendar.DAY_OF_WEEK, from 1
     * for Sunday to 7 for Saturday.
     */
    fun dayOfWeek(value: Long, tzOffsetMillis: Int? = null): Int =
        (tzOffsetMillis?.let { tzo ->
            Calendar.getInstance(TimeZone.getDefault().apply {
                rawOffset = tzo
            })
        } ?: Calendar.getInstance()).also {
            it.timeInMillis = value
        }[Calendar.DAY_OF_WEEK]

    /**
     * Builds the zone the same way as dayOfWeek. format is passed as the style of getDisplayName,
     * such as Calendar.SHORT or Calendar.LONG.
     */
    fun dayOfWeekName(value: Long, tzOffsetMillis: Int?, format: Int) =
        (tzOffsetMillis?.let { tzo ->
            Calendar.getInstance(TimeZone.getDefault().apply {
                rawOffset = tzo
            })
        } ?: Calendar.getInstance()).also {
            it.timeInMillis = value
        }.getDisplayName(Calendar.DAY_OF_WEEK, format, Locale.getDefault())

    fun dayOfWeekName(value: Long, format: Int) =
        dayOfWeekName(value, null, format)

    /** @param index 1..7 - Sunday .. Saturday
     */
    fun dayOfWeekNameByIndex(index: Int, format: Int) =
        // 1970 January 3rd 01:00 GMT - Saturday
        (176400000L + NUMBER_OF_MILLIS_IN_DAY * index).let {
            // Adds index whole days to the anchor, so index 1 gives the day after the Saturday
            // named above. The name is read in the default zone and locale.
            Calendar.getInstance().also { cal ->
                cal.timeInMillis = it
            }.getDisplayName(Calendar.DAY_OF_WEEK, format, Locale.getDefault())
        }

    /** @param index 0..6 - Sunday .. Saturday
     */
    fun dayOfWeekNameByZIndex(index: Int, format: Int) =
        dayOfWeekNameByIndex(index + 1, format)

    /**
     * Formats the offset as "+0300", then splits off its last two characters to insert a colon,
     * which gives "+03:00".
     */
    fun dateTimeInRFC3339WithMillisAndTimezone(dateTimeInMillis: Long): String {
        val strWithoutSeparator =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(
                Date(dateTimeInMillis)
            ).toString()
        return "${strWithoutSeparator.take(strWithoutSeparator.length - 2)}:${strWithoutSeparator.takeLast(
            2
        )}"
    }


    /**
     * Checks if first datetime string is later than second datetime string with [bySeconds] added to it
     * @param [bySeconds] number of seconds added to second datetime
     * @param [firstDateTime] datetime string in RFC3339 format "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     * @param [secondDateTime] datetime string in the same format
     * @return true if first datetime is later than adjusted second one, null if a string is empty
     */
    @Throws(ParseException::class)
    fun isFirstDateTimeGreaterThanSecond(
        bySeconds: Int,
        firstDateTime: String,
        secondDateTime: String
    ): Boolean? {
        val calendar = Calendar.getInstance()
        // Empty input returns null before any parsing. Text that does not match the pattern makes
        // parse throw ParseException.
        if (firstDateTime.isEmpty() || secondDateTime.isEmpty()) return null
        SimpleDateFormat(FORMAT_RFC3339_WITH_MILLIS_WITH_TZ, Locale.US).let { rfc3339Format ->
            val date1 = rfc3339Format.parse(firstDateTime)
            val date2 = rfc3339Format.parse(secondDateTime)

            if (date1 != null && date2 != null) {
                calendar.time = date2
                // bySeconds may be negative, which moves the second time earlier.
                calendar.add(Calendar.SECOND, bySeconds)
                val adjustedDate = calendar.time

                // The comparison is strict: equal times give false.
                if (adjustedDate < date1) return true
                return false
            }

        }
        return null
    }

    /**
     * returns zero based index of current day counted from the first day of week of the default locale
     */
    fun currentDayOfWeekZeroIndex(): Int {
        // Uses the same week arithmetic as startOfWeek, applied to the current device time.
        val cal = Calendar.getInstance()
        return (cal.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7
    }

    /**
     * Each pattern in mRFC3339Formats is tried in order. A failed parse throws and the loop moves
     * on, and the first success stops the loop. If every pattern fails, the result is 0L, which
     * cannot be told apart from the epoch itself.
     */
    fun parseFromRFC3339(dateTime: String): Long {
        var date: Date? = null
        for (rfc3339Format in mRFC3339Formats) {
            try {
                date = rfc3339Format.parse(dateTime)
                break
            } catch (ex: Exception) {
                continue
            }
        }

        return date?.time ?: 0L
    }

    val String.fromRFC3339 get() = parseFromRFC3339(this)

    @JvmName("fromRFC3339Of")
    fun getFromRFC3339(dateTime: String): Long = parseFromRFC3339(dateTime)

    /** @return HH and mm */
    fun extractHHmm(time: String): Pair<Int?, Int?> {
        val timeToAnalyze = time.onlyDigits(4)
        // Four characters are read as hours then minutes, so "0930" gives (9, 30).
        if (timeToAnalyze.length == 4) {
            return Pair(timeToAnalyze.take(2).toInt(), timeToAnalyze.takeLast(2).toInt())
        } else {
            // PM is only detected in strings of at least 7 characters that contain "pm" or "пп";
            // PM adds 12 to the hour, so "4:05 pm" gives hour 16.
            val pm = time.length >= 7 &&
                    (time.lowercase(Locale.ROOT).let { it.contains("pm") || it.contains("пп") })
            var offset = if (pm) 12 else 0
            var i = 0
            // Reads up to two digits starting at i. It stops at a non-digit or at the end of the
            // string, and i moves past the character it stopped on, which consumes the separator.
            // For "9:05 pm", the first call returns 9 with i = 2, and the second returns 5.
            fun nextPart(): Int? {
                if (i <= time.length - 1) {
                    var part = ""
                    for (j in i..time.length - 1) {
                        ++i
                        val chr = time[j]
                        if (chr.isDigit()) {
                            part += chr
                            if (part.length == 2) // 13:05
                                return part.toInt()
                            else if (j == time.length - 1) // 4 pm
                                break
                        } else break
                    }
                    return if (part == "") null else part.toInt()
                }
                return null
            }

            val h = nextPart()?.let { it + offset }
            val m = nextPart()
            return Pair(h, m)
        }
    }

    /**
     * takeLast(2) pads single digits, so 9 and 5 give "09:05"; values above 99 lose their leading
     * digits.
     */
    fun getHHmm(h: Int, m: Int) = "0$h".takeLast(2) + ":" + "0$m".takeLast(2)

    /**
     * Returns null if either the hour or the minute could not be read; otherwise it gives seconds
     * since midnight.
     */
    val String.hhMMtoSecSafe: Int?
        get() = extractHHmm(this).let {
            if (it.first != null && it.second != null)
                it.first!! * 3600 + it.second!! * 60
            else null
        }

    val String.hhMMtoSec: Int
        get() {
            // Only lengths 4 and 5 are accepted. The first two characters are hours and the last
            // two are minutes, so both "0930" and "09:30" give 34200. Non-digit characters there
            // throw NumberFormatException.
            if (!(4 <= this.length && this.length < 6))
                throw IllegalArgumentException("Wrong string for parsing time! ")
            return this.take(2).toInt() * 3600 + this.takeLast(2).toInt() * 60
        }

    /**
     * Reads an HHMM integer: 930 gives 9 * 3600 + 30 * 60 = 34200.
     */
    val Int.hhMMtoSec: Int get() = (this / 100) * 3600 + (this % 100) * 60

    fun parseTimeZoneToSecOffset(tz: String): Int =
        // Time zone "UTC+0300", "UTC+0500"
        when {
            // For "UTC+0300", the character at index 3 is the sign and substring(4) is "0300",
            // which gives 10800 seconds. A non-empty string shorter than 4 characters throws
            // StringIndexOutOfBoundsException.
            tz.isNotEmpty() -> tz.substring(4).let { hh_mm ->
                tz.substring(3, 4).let {
                    if (it == "-") hh_mm.hhMMtoSec * -1 else hh_mm.hhMMtoSec
                }
            }
            // no tz - current local offset
            tz.isEmpty() -> Calendar.getInstance().let {
                // getOffset includes daylight saving at the current instant; it is divided by 1000
                // to give seconds.
                it.timeZone.getOffset(it.timeInMillis) / 1000
            }
            else -> 0
        }

    /**
     * English text is used when no Context is available.
     */
    private fun getToday(): String {
        return MainApplication.contextNullable?.getString(R.string.today)
                ?: "today"
    }

    private fun getYesterday(): String {
        return MainApplication.contextNullable?.getString(R.string.yesterday)
                ?: "yesterday"
    }

    private fun getTomorrow(): String {
        return MainApplication.contextNullable?.getString(R.string.tomorrow)
                ?: "tomorrow"
    }

    /**
     * Converts time to day string in detail from current time happened/will happened today, yesterday, tomorrow, by date
     * @param value Time to convert to day-string
     * @param shortDayOfWeek Null - no day of week,
     * false - full day of week,
     * true - only 3 letter short day of week
     * @return Day-string
     */
    fun dayToStringDetailWithTime(value: Long, shortDayOfWeek: Boolean? = null): String =
        dayToStringDetail(value, shortDayOfWeek) + " " + toStringTime(value)

    /**
     * dwt uses the three-letter day name.
     */
    val Long.dwt get() = dayToStringDetailWithTime(this, true)

    /**
     * Converts time to day string in detail from current time happened/will happened today, yesterday, tomorrow, by date
     * @param value Time to convert to day-string
     * @param shortDayOfWeek Null - no day of week,
     * false - full day of week,
     * true - only 3 letter short day of week
     * @return Day-string
     */
    fun dayToStringDetail(value: Long, shortDayOfWeek: Boolean? = null): String {
        // Today, yesterday and tomorrow are found by comparing days of the year within the same
        // year. Across a year boundary, the date always falls through to the short-year format. In
        // the else branch, a null shortDayOfWeek still appends a day name, because commaDayOfWeek
        // treats null as false.
        var s = ""
        val cal = Calendar.getInstance()
        cal.timeInMillis = exact
        val currentDay = cal.get(Calendar.DAY_OF_YEAR)
        val currentYear = cal.get(Calendar.YEAR)

        cal.timeInMillis = value
        val day = cal.get(Calendar.DAY_OF_YEAR)
        val year = cal.get(Calendar.YEAR)
        if (currentYear == year) {
            when (currentDay) {
                day -> s =
                        getToday() + if (shortDayOfWeek != null) commaDayOfWeek(
                            shortDayOfWeek,
                            cal
                        ) else ""
                day + 1 -> s =
                        getYesterday() + if (shortDayOfWeek != null) commaDayOfWeek(
                            shortDayOfWeek,
                            cal
                        ) else ""
                day - 1 -> s =
                        getTomorrow() + if (shortDayOfWeek != null) commaDayOfWeek(
                            shortDayOfWeek,
                            cal
                        ) else ""
                else -> s =
                        mMasterLongWithoutYear.format(Date(cal.timeInMillis)) + commaDayOfWeek(
                            shortDayOfWeek,
                            cal
                        )
            }
        } else s = mMasterShortYear.format(Date(cal.timeInMillis))
        return s
    }

    /**
     * Only true picks the three-letter name; false and null both give the full name.
     */
    private fun commaDayOfWeek(b: Boolean?, calendar: Calendar) =
        ", " + (if (b == true) mMasterWeek else mMasterWeekFull).format(
            Date(calendar.timeInMillis)
        )

    /**
     * Moves one month back from exact with Calendar.add, then clears to midnight on day 1 of that
     * month.
     */
    fun firstDateInPreviousMonthInMillisFromServer(): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = exact
        cal.add(Calendar.MONTH, -1)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Calendar.add clamps the day to the target month's length, so day 31 plus one month into a
     * 30-day month gives day 30.
     */
    fun addMonth(time: Long, amount: Int): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        cal.add(Calendar.MONTH, amount)
        return cal.timeInMillis
    }

    /**
     * Zero counts as non-negative and gets "+".
     */
    fun getDHMSSigned(millis: Long) = (if (millis < 0L) "-" else "+") + getDHMS(abs(millis))
    /**
     * For example, 90061000 ms is 90061 s, which is 1 day, 1 hour, 1 minute and 1 second, giving
     * "1 days " followed by the colon-joined fields. When days and hours are both 0, "0:" is
     * written. The minutes part is dropped when both hours and minutes are 0.
     */
    fun getDHMS(millis: Long): String {
        val sec = abs(millis) / 1000
        val days = sec / ((60 * 60) * 24L)
        val hours = (sec % ((60 * 60) * 24L)) / (60 * 60)
        val minutes = (sec % (60 * 60)) / 60
        val seconds = sec % 60
        return (if (days == 0L) "" else "$days days ") +
                (if (days == 0L && hours == 0L) "0:" else hours.fr2 + ":") +
                (if (hours == 0L && minutes == 0L) "" else minutes.fr2 + ":") +
                seconds.fr2
    }

    /**
     * Differs from getDHMS in two ways: there is no "0:" when days and hours are 0, and when hours
     * and minutes are both 0, the seconds get an "s" suffix, so 42000 gives "42s".
     */
    val Long.dhms: String
        get() {
            val sec = abs(this) / 1000
            val days = sec / ((60 * 60) * 24L)
            val hours = (sec % ((60 * 60) * 24L)) / (60 * 60)
            val minutes = (sec % (60 * 60)) / 60
            val seconds = sec % 60
            return (if (days == 0L) "" else "$days days ") +
                    (if (days == 0L && hours == 0L) "" else hours.fr2 + ":") +
                    (if (hours == 0L && minutes == 0L) "" else minutes.fr2 + ":") +
                    (if (hours == 0L && minutes == 0L) "${seconds}s" else seconds.fr2)
        }
}
