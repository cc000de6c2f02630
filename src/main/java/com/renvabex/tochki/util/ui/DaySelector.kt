/*
 * Drives a day picker built from a previous button, a next button and a text label: the buttons
 * step the selected day by one, and tapping the label opens a date dialog. The host wires it up
 * with onGetRange, onDaySelect and optionally onNextPrev. Without a range handler neither the
 * buttons nor the label react. The day is held as a millisecond timestamp at the start of a day,
 * and each change made by the buttons or the dialog rewrites the label before the day-select
 * handler runs.
 */
package com.renvabex.tochki.util.ui

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.renvabex.tochki.R
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.pillRadius
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.setRoundRect
import com.renvabex.tochki.util.setTintExt

class DaySelector(
    val btDayPrev: ImageButton,
    val btDayNext: ImageButton,
    val tvSelectedDay: TextView,
    val dialogHelper: DialogHelper,
) {

    /**
     * Called after the buttons or the dialog have changed and displayed the selected day.
     */
    private var mHandlerOnDaySelect: (() -> Unit)? = null
    /**
     * When set, button taps go to this handler instead of changing the day here.
     */
    private var mHandlerOnNextPrev: ((next: Int) -> Unit)? = null
    /**
     * Supplies the inclusive first and last allowed day, queried again on every tap.
     */
    private var mHandlerGetRange: (() -> Pair<TimeX, TimeX>)? = null
    /**
     * Start-of-day timestamp in milliseconds; stays 0 until setSelectedDay is called.
     */
    private var mSelectedDay: Long = 0L

    /**
     * Gives both buttons a pill radius and the default icon tint, then routes both to one click
     * method that tells them apart by identity.
     */
    init {
        val ctx = btDayPrev.context
        val pillRadius = ctx.pillRadius
        btDayPrev.setRoundRect({ 5 to pillRadius })
        btDayNext.setRoundRect({ 10 to pillRadius })
        btDayPrev.drawable.setTintExt(btDayPrev.context.colorFromRes(R.color.icons_default_color))
        btDayNext.drawable.setTintExt(btDayPrev.context.colorFromRes(R.color.icons_default_color))

        btDayPrev.setOnClickListener(::onClickPrevNext)
        btDayNext.setOnClickListener(::onClickPrevNext)
        tvSelectedDay.setOnClickListener { selectFromCalendar() }

    }

    val selectedDay get() = mSelectedDay

    /**
     * Normalises any time within a day to that day's start; update = false stores the day without
     * redrawing the label, and no handler is invoked either way.
     */
    fun setSelectedDay(newSelectedDay: Long, update: Boolean) {
        mSelectedDay = RTime.getStartOfDay(newSelectedDay)
        if (update) updateSelectedDay()
    }


    fun setSelectedDay(newSelectedDay: TimeX, update: Boolean) {
        mSelectedDay = newSelectedDay.startOfDay.time
        if (update) updateSelectedDay()
    }


    fun onDaySelect(handler: () -> Unit) {
        mHandlerOnDaySelect = handler
    }

    fun onGetRange(handler: () -> Pair<TimeX, TimeX>) {
        mHandlerGetRange = handler
    }


    /**
     * @param next: 1 or -1
     */
    fun onNextPrev(handler: (next: Int) -> Unit) {
        mHandlerOnNextPrev = handler
    }


    /**
     * A step that would leave the range is dropped silently, so on the last allowed day the next
     * button does nothing.
     */
    private fun onClickPrevNext(v: View) {
        val range = mHandlerGetRange?.invoke() ?: return
        // one day in milliseconds
        val plus = if (v === btDayPrev) -86400000L else 86400000L
        // Step from the middle of the day and normalise, so days of 23 or 25 hours land on day starts.
        val hypotheticalSelectedDay = RTime.getStartOfDay(RTime.getStartOfDay(mSelectedDay) + plus + 43200000L)
        // Bounds are inclusive, so a day equal to range.second.time is still reachable.
        if (hypotheticalSelectedDay <= range.second.time && range.first.time <= hypotheticalSelectedDay) {
            v.runDelayed(100) {
                // With a next/prev handler set, mSelectedDay is not moved here; the handler only
                // gets -1 for the previous button or 1 for the next, and the caller must update
                // the day, for example through setSelectedDay.
                if (this.mHandlerOnNextPrev == null) {
                    mSelectedDay = hypotheticalSelectedDay
                    updateSelectedDay()
                    mHandlerOnDaySelect?.invoke()
                } else {
                    mHandlerOnNextPrev?.invoke(if (v === btDayPrev) -1 else 1)
                }
            }
        }
    }

    /**
     * Opens the dialog only when both a range handler and a day-select handler exist, passing the
     * current day and the range bounds as limits.
     */
    private fun selectFromCalendar() {
        val range = mHandlerGetRange?.invoke() ?: return
        if (mHandlerOnDaySelect == null) return
        val ctx = btDayPrev.context
        dialogHelper.dialog =
            Dialog.onDateSelect(
                ctx,
                ctx.getString(R.string.dialog_title_select_day),
                mSelectedDay,
                range.first.time,
                range.second.time
            ) { result: Long? ->
                if (result == null) return@onDateSelect
                // A null result means no date was picked, so the day and label stay as they were.
                mSelectedDay = result
                updateSelectedDay()
                mHandlerOnDaySelect?.invoke()
            }
    }

    private fun updateSelectedDay() {
        tvSelectedDay.text = RTime.dayToStringDetail(mSelectedDay, true)
    }
}
