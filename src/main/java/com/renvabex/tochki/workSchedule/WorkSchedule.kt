/*
 * Holds a weekly schedule of daily time windows, stored as JSON in settings, and turns it into an
 * open/closed state, alarm times and display text. The companion parses the stored JSON and caches
 * both the stored-zone and local-zone versions. When no schedule exists, it falls back to a manual
 * tracking flag from settings. currentWorkTimeState decides whether now is inside today's window
 * and, for tracking, schedules alarms at the next boundary. toSpannableString groups equal
 * consecutive days into lines for a bottom-sheet dialog, and the UI object wires the title click,
 * the tracking switch and that dialog to these results.
 */
package com.renvabex.tochki.workSchedule

import android.content.Context
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.bulletedText
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.onOff
import com.renvabex.tochki.util.uppercaseFirst
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * Work schedule for a week
 */
data class WorkSchedule(
    var offset: Int = 0,
    var list: MutableList<WorkTimeAtDay>?,
    var source: Int? = null,
) {

    /**
     * Codes are stored values, not ordinal positions. toString resolves the label through the
     * application context, so the label follows the current locale.
     */
    enum class Source (val code: Int, val stringRes: Int) {
        Unknown(-1, R.string.gps_schedule_unknown),
        AnySource(0, R.string.gps_schedule_src_any),
        Test(10, R.string.gps_schedule_src_test),
        ExternalApp(120, R.string.gps_schedule_src_ext_app),
        PersonalSchedule(25, R.string.gps_personal_schedule),
        ProviderWorkSchedule(30, R.string.gps_schedule_provider),
        ProviderMeta(40, R.string.gps_schedule_meta),
        ;

        override fun toString(): String {
            return MainApplication.context.getString(stringRes)
        }

        /**
         * True only for codes above Test's 10, which are ExternalApp, PersonalSchedule,
         * ProviderWorkSchedule and ProviderMeta.
         */
        fun isNormal() = (code > Test.code)

        companion object {

            // Any code without a matching entry maps to Unknown; for example, 20 or 99 both give
            // Unknown.
            fun toEnum(code: Int): Source {
                return values().firstOrNull { it.code == code } ?: Unknown
            }

            fun toStringWithCode(code: Int): String {
                val str = toEnum(code).toString()
                return "$str ($code)"
            }

            // Rewrites code 20 to ExternalApp's 120 so that it resolves through toEnum. All other
            // codes pass through unchanged.
            fun actualise(code: Int): Int {
                return when (code) {
                    20 -> ExternalApp.code
                    else -> code
                }
            }
        }
    }

    /**
     * A schedule counts as empty when there is no list or when is247() holds, meaning every day
     * reports isDayOff(). fromJsonOrNull discards such schedules.
     */
    fun isEmpty() = (list == null || is247())

    //-----------------------------------------------------


    private fun countOfRoundTheClockDays() : Int {
        // Counts consecutive round-the-clock days starting at index 1 and continuing through 2..6
        // and then 0 (i % 7 for i = 1..7). It stops at the first day that is not round the clock,
        // so the result ranges from 0 to 7. Example: if indexes 1 through 6 are round the clock
        // and index 0 is not, the result is 6.
        var cnt = 0
        list?.let {
            for (i in 1 until 8) {
                if (it[i%7].isAroundTheClock())
                    cnt += 1
                else
                    break
            }
        }
        return cnt
    }

    private fun is247(): Boolean {
        // True only when every entry reports isDayOff(); a null list gives false. getWorkTime and
        // currentWorkTimeState treat this case as open.
        list?.let {
            return it.all { wt -> wt.isDayOff() }
        }
        return false
    }

    private fun convertToLocalTZ() : WorkSchedule {
        // rawOffset excludes daylight saving, so the conversion uses the zone's standard offset in
        // seconds, the same unit as offset.
        val localOffset = Calendar.getInstance().timeZone.rawOffset / 1000

        if (localOffset == offset || is247()) {
            Logs.i("WorkSchedule", "convertToLocalTZ(): copy - " +
                    (if (is247()) "is 24/7" else "same time zone z${offset / 3600}" ))
            return copy()
        }

        Logs.i("WorkSchedule", "convertToLocalTZ(): from z${offset / 3600} to z${localOffset / 3600}")

        val newWorkSchedule = copy(offset = localOffset)

        list?.let {
            // Shift in seconds applied to each window. Example: a stored offset of 10800 and a
            // local offset of 7200 give -3600, so since 32400 (09:00) becomes 28800 (08:00).
            // Shifted values are not wrapped into 0..86400, so a window can start before its own
            // day or end after it.
            val deltaS = localOffset - offset

            // Gives the copy its own new list, so the entries of the source schedule are not
            // modified.
            newWorkSchedule.list = ArrayList()
            for (dayWt in it) {
                val wtAtDay =
                    if (dayWt.isDayOff())
                        // Day-off entries are normalised to 0..0 rather than shifted.
                        WorkTimeAtDay(0, 0)
                    else
                        WorkTimeAtDay(dayWt.since + deltaS, dayWt.till + deltaS)
                newWorkSchedule.list?.add(wtAtDay)
            }
        }

        return newWorkSchedule
    }

    fun getWorkTime(forDay: TimeX): WorkTime? {

        // A schedule where every day is off is reported as open for the whole of forDay, from its
        // start to its end.
        if (is247()) {
            val (zeroDayStart,zeroDayEnd) = forDay.startAndEndOfDay()
            return WorkTime(zeroDayStart, zeroDayEnd,
                zeroDayStart, zeroDayEnd, false)
        }

        // Converts the 1-based day of week into a list index 0..6. A missing list yields null.
        val day = forDay.dayOfWeek() - 1
        list?.get(day)?.let { dayWt ->
            val (zeroDayStart,zeroDayEnd) = forDay.startAndEndOfDay()

            val since: TimeX
            val till: TimeX
            val isDayOff: Boolean

            if (dayWt.isDayOff()) {
                since = TimeX.empty
                till = TimeX.empty
                isDayOff = true
            } else {
                // since and till are seconds from the start of the day; they are converted to
                // milliseconds and added to the day's start.
                since = zeroDayStart.plus(dayWt.since * 1000L)
                till = zeroDayStart.plus(dayWt.till * 1000L)
                isDayOff = false
            }
            return WorkTime(since, till, zeroDayStart, zeroDayEnd, isDayOff)
        }
        return null
    }

    /**
     * Returns the display text and whether now lies inside today's window. With isForTrackingInfo
     * set, it also registers an alarm named after tag for the next boundary. A schedule that is
     * not all days off needs a non-null seven-entry list here. Without a context, fallback
     * literals replace the localized text.
     */
    fun currentWorkTimeState(context: Context?, tag:String, isForTrackingInfo: Boolean): Pair<String, Boolean> {
        // NOTE: context may be null
        // Boolean - is work time at now (not considering manual settings)

        if (is247()){
            val openString = context?.getString(R.string.worktime_open_247) ?: "247"
            return Pair(openString, true)
        }

        val curTimeUnix = RTime.exact
        val currentDayOfWeek = RTime.dayOfWeek(curTimeUnix)
        val curDay = currentDayOfWeek - 1 // RTime returns 1 for the first day of a week
        var wtAtDay = list!![curDay]
        val zeroDayNowMs = RTime.getStartOfDay(curTimeUnix)

        val startNowTimeUnix = zeroDayNowMs + (wtAtDay.since * 1000)
        val endNowTimeUnix = zeroDayNowMs + (wtAtDay.till * 1000)

        // Both bounds are inclusive, so at exactly till the window still counts as open.
        if (wtAtDay.isWorkday() && startNowTimeUnix <= curTimeUnix && curTimeUnix <= endNowTimeUnix) {
            // the work day is a current day
            if (isForTrackingInfo)
                // Sets an alarm at today's end time so the state is re-evaluated when the window
                // closes.
                MainApplication.setAlarmAtUnixTimeMs("$tag:endToday", 1, endNowTimeUnix)

            var timeStr = ""
            // curDay is today's 0-based index.
            val isTodayRoundTheClock = list!![curDay].isAroundTheClock()
            val numberOfTodayRoundTheClock = countOfRoundTheClockDays()

            // Uses the worktime_open_246 or worktime_open_245 text only when today is itself round
            // the clock and the run counted from index 1 has exactly 6 or 5 days. Otherwise it
            // shows the closing time.
            if (numberOfTodayRoundTheClock == 6 && isTodayRoundTheClock) {
                timeStr = context?.getString(R.string.worktime_open_246) ?: "246"

            } else if (numberOfTodayRoundTheClock == 5 && isTodayRoundTheClock) {
                timeStr = context?.getString(R.string.worktime_open_245) ?: "245"

            } else {
                timeStr = context?.getString(
                    if (isForTrackingInfo) R.string.tracking_on_until else R.string.open_until,
                    WorkTimeAtDay.getTimeAsString(wtAtDay.till, 0)
                ) ?: "now"
            }

            return Pair(timeStr, true)
        }

        // work is not started today yet or is ended

        if (wtAtDay.isWorkday() && curTimeUnix < startNowTimeUnix) {
            // Today is a workday that has not started yet, so this sets an alarm at today's start
            // and reports closed until then.
            if (isForTrackingInfo)
                MainApplication.setAlarmAtUnixTimeMs("$tag:startToday", 0, zeroDayNowMs + wtAtDay.since * 1000)

            val timeStr = context?.getString(
                if (isForTrackingInfo) R.string.tracking_off_until else R.string.closed_until,
                WorkTimeAtDay.getTimeAsString(wtAtDay.since, 0)
            ) ?: "today"
            return Pair(timeStr, false)

        } else {
            // check forward day by day if a non-working day is present like a weekend
            // and find when start the next workday
            var timeStr = "???"
            // iday runs from 1 to 7, so iday 7 lands on today's weekday next week if no other day
            // works. Example: with curDay 4, indexes 5 and 6 off and index 0 working from 32400,
            // the loop stops at iday 3. The start is then today's start + 3×86,400,000 +
            // 32,400,000 ms. If no day is a workday, the text stays "???" and the state is closed.
            for (iday in 1 until 8) {
                val dayNum = (curDay + iday) % 7
                wtAtDay = list!![dayNum]
                if (!wtAtDay.isWorkday())
                    continue

                val next = iday.toLong()
                // Days are added as fixed 24-hour blocks from the start of today.
                val nextZeroDayMs = zeroDayNowMs + (next * 24 * 3600 * 1000L)
                val nextStartNowTimeUnix = nextZeroDayMs + (wtAtDay.since * 1000)

                if (isForTrackingInfo)
                    MainApplication.setAlarmAtUnixTimeMs("$tag:startNextDay", 0, nextStartNowTimeUnix)

                timeStr = context?.getString(
                    if (isForTrackingInfo) R.string.tracking_off_until else R.string.closed_until,
                    WorkTimeAtDay.tillTheTimeStr(context, nextStartNowTimeUnix)
                ) ?: ""
                break
            }
            return Pair(timeStr, false)
        }
    }

    fun toSpannableString(context: Context): SpannableString? {
        if (isEmpty()) {
            return null
        }

        // Calendar numbers days 1..7, so this gives 0..6 and rotates the output to begin at the
        // locale's first weekday. Index 0 matches Calendar's day 1.
        val systemFirstWeekday = Calendar.getInstance().firstDayOfWeek - 1
        val periods = ArrayList<PeriodSchedule>()

        list?.let {
            for (day in 0..6) {
                val dayBaseZero = (day + systemFirstWeekday) % 7

                val wt = it[dayBaseZero]
                // Consecutive days with equal WorkTimeAtDay values (data-class equality) extend
                // the last period. Example with Monday first: Mon–Fri 9–18 with Sat and Sun off
                // gives periods 1..5 and 6..0.
                if (periods.isNotEmpty() && periods.last().wt == wt) {
                    periods.last().toDay = dayBaseZero
                } else {
                    periods.add(PeriodSchedule(dayBaseZero, dayBaseZero, wt))
                }
            }
        }

        // A single period covering the whole week that is round the clock produces no text.
        if (periods[0].wt.isAroundTheClock() && periods.size == 1)
            return null

        var result = ""
        for (period in periods) {
            val weekNewLine = if (result.isEmpty()) "" else "\n"
            // Each period becomes one line, lowercased with the ROOT locale. Day-off parts are
            // then coloured by coloringStringForDayOffs.
            result += weekNewLine + period.toPeriodString(context).lowercase(Locale.ROOT)
        }
        return WorkTimeAtDay.coloringStringForDayOffs(context, result)
    }

    fun toJson() : String {
        // Serialises with Gson, in the same form that fromJsonOrNull reads back.
        return Gson().toJson(this)
    }

    /**
     * для debug-целей
     */
    fun toStringView() : String {
        // Produces debug text only. It lists days from the locale's first weekday, each with its
        // raw debug window, after checking that the list holds exactly seven entries.
        if (offset == 0 && list.isNullOrEmpty()) {
            return "empty"
        }

        var dbgResult = "GMT(${offset/3600})"

        if (list.isNullOrEmpty())
            return "$dbgResult empty list!"
        if (list!!.size != 7)
            return "$dbgResult bad list size: ${list!!.size}!"

        val systemFirstWeekday = Calendar.getInstance().firstDayOfWeek-1
        for (day in 0..6) {
            val dayBaseZero = (day + systemFirstWeekday) % 7
            val dayWithNo = RTime.dayOfWeekNameByIndex(dayBaseZero+1, 1)!! + "(" +
                    list!![dayBaseZero].toWorkTimeStringDebug() + ")"

            dbgResult += if (day == 0) " $dayWithNo" else ", $dayWithNo"
        }

        return dbgResult
    }


    /**
     * fromDay and toDay are list indexes 0..6. toDay is smaller than fromDay when a run wraps past
     * index 6.
     */
    data class PeriodSchedule(var fromDay: Int, var toDay: Int, var wt: WorkTimeAtDay) {
        fun toPeriodString(context: Context) : String {
            var days: String
            // The order of the cases matters. Indexes 1..5 get the weekdays label before the
            // generic range is tried. A run of 6..0 is shown as two adjacent days, and 0..6 or
            // 1..0 as every day. Anything else becomes "first - last".
            if (fromDay == toDay) {
                days = RTime.dayOfWeekNameByZIndex(fromDay, 2)
            } else if (fromDay == 1 && toDay == 5) {
                days = context.getString(R.string.workOnWeekdays)
            } else if (toDay - fromDay == 1 || (fromDay == 6 && toDay == 0)) {
                days = "${RTime.dayOfWeekNameByZIndex(fromDay, 2)}, ${RTime.dayOfWeekNameByZIndex(toDay, 2)}"
            } else if ((fromDay == 0 && toDay == 6) || (fromDay == 1 && toDay == 0)) { // everyday
                days = context.getString(R.string.workTimeEveryday).uppercaseFirst()
            } else {
                days = "${RTime.dayOfWeekNameByZIndex(fromDay, 2)} - ${RTime.dayOfWeekNameByZIndex(toDay, 2)}"
            }

            days += " – "

            val workTimeDayString = wt.toWorkTimeString(context, 0)

            return "$days$workTimeDayString"
        }
    }

    object UI {

        /**
         * The properties are non-null and looked up on construction, so every id must exist under
         * rootView. isPresent checks the title id first.
         */
        class ScheduleViews(rootView: View) {
            companion object {
                fun isPresent(rootView: View) : Boolean {
                    return rootView.findViewById<View>(R.id.groupWorkTimeTitle) != null
                }
            }

            val groupWorkTimeTitle: View = rootView.findViewById(R.id.groupWorkTimeTitle)
            val swStartStopTracking: SwitchCompat = rootView.findViewById(R.id.swStartStopTracking)
            val tvWorkTime: TextView = rootView.findViewById(R.id.tvWorkTime)
        }

        /**
         * Labels the seven column headers in locale order and attaches a layout listener to the
         * table root.
         */
        fun initViewForProviderDialog(rootView: View) {
            val allTv = arrayOf<TextView>(
                rootView.findViewById(R.id.day0),
                rootView.findViewById(R.id.day1),
                rootView.findViewById(R.id.day2),
                rootView.findViewById(R.id.day3),
                rootView.findViewById(R.id.day4),
                rootView.findViewById(R.id.day5),
                rootView.findViewById(R.id.day6),
            )
            val systemFirstWeekday = Calendar.getInstance().firstDayOfWeek-1

            for (day in 0..6) {
                val dayBaseZero = (day + systemFirstWeekday) % 7
                // Header days are rotated the same way as in toSpannableString, so the columns
                // start at the locale's week start.
                allTv[day].text = RTime.dayOfWeekNameByIndex(dayBaseZero+1, 1)?.uppercase(Locale.getDefault())
            }

            rootView.findViewById<View>(R.id.scheduleTableRoot)
                .addOnLayoutChangeListener(ScheduleTableLayoutListener())
        }

        fun initView(rootView: View, dialogHelper: DialogHelper) {
            val views = ScheduleViews(rootView)
            // A hidden switch means a displayable schedule exists, so a tap opens the schedule
            // dialog. Otherwise the tap toggles manual tracking.
            views.groupWorkTimeTitle.setOnClickListener { view ->
                if (views.swStartStopTracking.visibility == View.GONE) {
                    showScheduleDialog(view.context, dialogHelper)
                } else {
                    views.swStartStopTracking.isChecked = !views.swStartStopTracking.isChecked
                    onClickSwStartStopTracking(views)
                }
            }
            views.swStartStopTracking.setOnCheckedChangeListener { _, _ ->
                onClickSwStartStopTracking(views)
            }
        }

        private fun onClickSwStartStopTracking(views: ScheduleViews) {
            // Persists the switch state as the manual tracking flag, which the companion uses
            // whenever no schedule exists, and then notifies MainApplication.
            Settings.GPS.Schedule.isManualTrackingOn = views.swStartStopTracking.isChecked
            Logs.i("WorkSchedule", "onClickSwStartStopTracking(): ${Settings.GPS.Schedule.isManualTrackingOn.onOff}")
            MainApplication.onAlarmOrOnUpdateProfile()
        }

        private fun showScheduleDialog(context: Context, dialogHelper: DialogHelper) {
            val schedule = current()?.toSpannableString(context)

            if (schedule == null) {
                MainApplication.oneToast(context.getString(R.string.notSetSchedule))
                return
            }

            with(BottomSheetDialog(context)) {
                setContentView(R.layout.bottom_dialog_workschedule)

                // A mutable flag shared with ScheduleSheetCallback across sheet state changes.
                val isPeeked = Ref.BooleanRef()
                setOnShowListener { di ->
                    (di as BottomSheetDialog).rootLayout?.let {
                        it.setBackgroundResource(R.drawable.shape_rounded_corners_top)
                        val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(it)
                        // The sheet opens fully expanded and skips the collapsed state, so
                        // dragging it down goes from expanded straight to hidden.
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        behavior.skipCollapsed = true
                        behavior.isHideable = true
                        behavior.addBottomSheetCallback(ScheduleSheetCallback(isPeeked))
                    }
                }

                findViewById<TextView>(R.id.tvSchedule)?.let {
                    it.text = schedule
                }

                dialogHelper.bottomDialog = this
                show()
            }


        }

        fun updateScheduleView(rootView: View) {
            val views = ScheduleViews(rootView)
            // Uses the tracking variant, so this call also registers alarms for the next boundary.
            val (strWorkTime, workTimeNow) = getWorkTimeForCurrentDay(rootView.context, isForTrackingInfo = true, current())

            workTimeNow?.let {
                // Syncs the switch to the computed state. A change fires the listener set in
                // initView, which writes the manual tracking flag.
                if (views.swStartStopTracking.isChecked != it)
                    views.swStartStopTracking.isChecked = it
            }

            views.tvWorkTime.text = strWorkTime.bulletedText(colorWorkState(rootView.context, workTimeNow))

            val schedule = current()?.toSpannableString(rootView.context)

            // The switch is shown only when there is no displayable schedule, which is also the
            // condition initView uses to decide what a title tap does.
            if (schedule == null)
                views.swStartStopTracking.visibility = View.VISIBLE
            else
                views.swStartStopTracking.visibility = View.GONE

        }

        fun colorWorkState(context: Context, isOn: Boolean?) : Int {
            // Null and false both map to the closed colour.
            return context.colorFromAttr(if (isOn == true) R.attr.colorScheduleOpen else R.attr.colorScheduleClosed)
        }
    }

    data class WorkTime(val since: TimeX, val till: TimeX,
                        val dayStart: TimeX, val dayEnd: TimeX,
                        val isDayOff: Boolean) {
        /**
         * Both bounds are inclusive.
         */
        fun inDay(time: TimeX) : Boolean {
            return (dayStart.time <= time.time && time.time <= dayEnd.time)
        }
        fun isWorkTime(time: Long): Boolean {
            // Day-off times are never work time, whatever since and till hold.
            return (!isDayOff && since.time <= time && time <= till.time)
        }
        fun isWorkTime(time: TimeX): Boolean {
            return (!isDayOff && since.time <= time.time && time.time <= till.time)
        }
    }


    companion object {
        /**
         * A single-entry cache keyed by the last JSON string. Both zone variants are rebuilt
         * together whenever the string changes.
         */
        private var cachedScheduleJsonStr: String? = null
        private var cachedTrackingSchedule : WorkSchedule? = null
        private var cachedTrackingScheduleInLocalTZ : WorkSchedule? = null

        fun fromJsonOrNull(inLocalTZ: Boolean, jsonStr: String?) : WorkSchedule? {

            if (inLocalTZ) {
                // The cache hits only when a parsed schedule exists. A null result is recomputed
                // on every call, even for the same input.
                if (cachedTrackingScheduleInLocalTZ != null && cachedScheduleJsonStr == jsonStr)
                    return cachedTrackingScheduleInLocalTZ
            } else {
                if (cachedTrackingSchedule != null && cachedScheduleJsonStr == jsonStr)
                    return cachedTrackingSchedule
            }

            cachedScheduleJsonStr = jsonStr

            cachedTrackingSchedule =
                if (jsonStr == null || jsonStr == "empty" || jsonStr.isBlank())
                    null
                else {
                val ws = Gson().fromJson(jsonStr, WorkSchedule::class.java)
                if (ws.isEmpty() == true) null else ws
            }
            cachedTrackingScheduleInLocalTZ =
                cachedTrackingSchedule?.convertToLocalTZ()

            return if (inLocalTZ) cachedTrackingScheduleInLocalTZ else cachedTrackingSchedule
        }

        fun defaultJson() : String {
            return Settings.GPS.Schedule.value
        }

        fun currentOr247(): WorkSchedule {
            current()?.let { return it }

            // The fallback window covers 0..86400 seconds, the whole day. The same instance fills
            // all seven entries.
            val workAllDay = WorkTimeAtDay(0, 86400)

            val list = ArrayList<WorkTimeAtDay>()
            for (day in 0..6) { // for each day a week is all day open
                list.add(workAllDay)
            }
            // Uses the device's standard offset, so convertToLocalTZ leaves this schedule
            // unshifted.
            return WorkSchedule(
                TimeZone.getDefault().rawOffset / 1000, list,
                Settings.GPS.Schedule.sourceEnum.code)
        }

        /**
         * @param inLocalTZ нужно ли расписание во временной зоне телефона
         */
        fun current(inLocalTZ: Boolean = true) : WorkSchedule? {
            // Reads the stored JSON on every call; parsing is avoided only through the cache.
            return fromJsonOrNull(inLocalTZ, defaultJson())
        }

        fun isWorkTimeNow(tag: String) : Boolean {
            val workSchedule = current()

            if (workSchedule == null) {
                // Without a schedule, the decision falls back to the manual tracking flag.
                return Settings.GPS.Schedule.isManualTrackingOn

            } else {
                // Passes a null context because only the Boolean is used. The tracking variant
                // also registers alarms under tag.
                val (_, isWorkTime) = workSchedule.currentWorkTimeState(null, tag, true)
                return isWorkTime
            }
        }

        fun trackingState(context: Context?): Pair<String, Boolean> {
            val workSchedule = current()

            if (workSchedule == null) {
                val isOn = Settings.GPS.Schedule.isManualTrackingOn
                // Without a context, the text falls back to an English literal built with onOff.
                val manualStateString = context?.getString(if (isOn) R.string.tracking_on else R.string.tracking_off)
                    ?: ("Manual tracking: " + isOn.onOff)

                return Pair(manualStateString, isOn)

            } else {
                return workSchedule.currentWorkTimeState(context,"trackingState", isForTrackingInfo = true)
            }
        }

        fun getWorkTimeForCurrentDay(context: Context?, isForTrackingInfo: Boolean,
                                     workSchedule: WorkSchedule?) : Pair<String, Boolean?> {
            // Here an empty schedule also falls back to the manual flag. The Boolean is non-null
            // in both branches.
            return if (workSchedule == null || workSchedule.isEmpty()) {
                val isOn = Settings.GPS.Schedule.isManualTrackingOn

                val manualStateString =
                    context?.getString(if (isOn) R.string.tracking_on else R.string.tracking_off) ?: ""
                Pair(manualStateString, isOn)
            } else {
                workSchedule.currentWorkTimeState(
                    context, "getWorkTimeForCurrentDay", isForTrackingInfo
                )
            }
        }
    }
}
