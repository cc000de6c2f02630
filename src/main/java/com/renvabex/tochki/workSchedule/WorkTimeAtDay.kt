/*
 * Models one day's opening hours as two second offsets from midnight and renders them as schedule
 * text. A 0-0 pair means a day off, 0-86400 means around the clock, and any other pair is
 * formatted through getTimeAsString after shifting by an offset. The companion also colors the
 * localized day-off word inside schedule text. It also labels a target time with tomorrow or a
 * weekday name when it is not today.
 */
package com.renvabex.tochki.workSchedule

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.renvabex.tochki.R
import com.renvabex.tochki.util.RTime

data class WorkTimeAtDay(
    val since: Int, // number of seconds from midnight on the day of the week 0..86400
    val till: Int  // number of seconds from midnight on the day of the week 0..86400
) {

    companion object {
        const val SECONDS_IN_DAY: Int = 24 * 60 * 60  // 86400 In day
        private const val COLOR_OF_DAY_OFF_TEXT = "#ffff6565"

        // secondsFromMidnightWithoutOffset -> HH:mm local time
        fun getTimeAsString(secondsWithoutOffset: Int, offsetInSeconds: Int): String {
            // The offset is subtracted and the result wrapped by at most one day, e.g. 3600 with
            // offset -10800 gives 14400, shown as 04:00, while a till of 86400 with offset 0 wraps
            // to 00:00.
            var t = secondsWithoutOffset - offsetInSeconds
            if (t < 0) {
                t += SECONDS_IN_DAY // addDay
            }
            if (t >= SECONDS_IN_DAY) {
                t -= SECONDS_IN_DAY // nextDay
            }

            var h = t / 3600 // h
            var m = t % 3600 / 60 // m
            // Prefixing a zero and keeping the last two characters pads single digits, so 4
            // becomes 04.
            val s = "0$h".takeLast(2)
            val ss = "0$m".takeLast(2)
            return "$s:$ss"
        }

        fun coloringStringForDayOffs(context: Context, strSchedule: String): SpannableString {
            val result = SpannableString(strSchedule)

            val day0ff = context.getString(R.string.workTimeDayOff)

            // The search ignores case and restarts one character after each match, so every
            // occurrence, overlapping ones included, gets its own span.
            var i = strSchedule.indexOf(day0ff, ignoreCase = true)
            while (i != -1) {
                // a span object can be attached only once, so each occurrence gets its own
                val c = ForegroundColorSpan(Color.parseColor(COLOR_OF_DAY_OFF_TEXT))
                // Inclusive-inclusive means text inserted at either edge of the word takes the
                // color too.
                result.setSpan(c, i, i + day0ff.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                i = strSchedule.indexOf(day0ff, i + 1, ignoreCase = true)
            }
            return result
        }

        fun coloredStringDayOffForTable(strTime: String): SpannableString {
            val result = SpannableString(strTime)
            val spanWorkTimeDayOff = ForegroundColorSpan(Color.parseColor(COLOR_OF_DAY_OFF_TEXT))
            result.setSpan(spanWorkTimeDayOff, 0, strTime.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return result
        }

        fun tillTheTimeStr(context: Context, tillTimeLocal: Long): String {
            val now = RTime.getExact()
            var result: String = with(RTime) { tillTimeLocal.toStringTimeHHMM() }
            var dayStr: String
            // A time on the same day stays as bare HH:mm, the next day gets the localized tomorrow
            // prefix, and anything later gets a weekday name from RTime.
            if (RTime.isSameDay(now, tillTimeLocal)) {
            } else {
                if (RTime.isNextDay(now, tillTimeLocal)) {
                    dayStr = context.getString(R.string.tomorrow) // tomorrow
                    result = "$dayStr $result"
                } else {
                    dayStr = RTime.dayOfWeekName(tillTimeLocal, 1)
                    result = "$dayStr $result"
                }
            }
            return result
        }
    }

    public fun isDayOff(): Boolean {
        return since == 0 && till == 0
    }
    public fun isWorkday(): Boolean {
        return !isDayOff()
    }
    public fun isAroundTheClock(): Boolean {
        return since == 0 && till == SECONDS_IN_DAY
    }

    public fun toWorkTimeString(context: Context, offsetInSeconds: Int): String {
        // 08:00 - 10:00
        // if 0-0 day off
        // if 0-86400 around the clock

        val workTime = when {
            // Day off and around the clock ignore the offset; only ordinary hours are shifted,
            // e.g. 28800-36000 at offset 0 gives 08:00 - 10:00.
            isDayOff() -> {
                context.getString(R.string.workTimeDayOff)
            }
            isAroundTheClock() -> {
                context.getString(R.string.workTimeAroundTheClockDay)
            }
            else -> {
                "${getTimeAsString(since, offsetInSeconds)} - ${getTimeAsString(till, offsetInSeconds)}"
            }
        }
        return workTime
    }

    // dev
    public fun toWorkTimeStringDebug(): String {
        var workTime = "-"

        if (isDayOff()) {
            workTime = "-"
        } else if (isAroundTheClock()) {
            workTime = "24h"
        } else {
            // The debug form uses offset 0 and a dash without spaces, with - for a day off and 24h
            // for around the clock.
            val sinceStr = getTimeAsString(since, 0)
            val tillStr = getTimeAsString(till, 0)
            workTime = "$sinceStr-$tillStr"
        }
        return workTime
    }

}
