package com.renvabex.tochki.workSchedule

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.jvm.internal.Ref

/**
 * Sheet callback of the schedule dialog: [isPeeked] is set once the sheet has first opened fully.
 */
internal class ScheduleSheetCallback(private val isPeeked: Ref.BooleanRef) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onSlide(bottomSheet: View, slideOffset: Float) {}

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_EXPANDED && !isPeeked.element) {
            isPeeked.element = true
        }
    }
}
