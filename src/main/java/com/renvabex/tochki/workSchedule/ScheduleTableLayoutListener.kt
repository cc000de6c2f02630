package com.renvabex.tochki.workSchedule

import android.view.View
import com.renvabex.tochki.R
import com.renvabex.tochki.util.RTime

/**
 * Layout listener of the horizontally scrolled week table: once laid out, the column of the
 * current day is scrolled to the middle (columns start with the locale's first day of week).
 */
internal class ScheduleTableLayoutListener : View.OnLayoutChangeListener {
    private val dayIds = intArrayOf(R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6)

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val day = v.findViewById<View>(dayIds[RTime.currentDayOfWeekZeroIndex()]) ?: return
        v.scrollTo((day.left - (v.width - day.width) / 2).coerceAtLeast(0), 0)
    }
}
