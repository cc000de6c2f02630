/*
 * Updates only gps_tracking_schedule_sync_time, leaving the schedule and its source as
 * GpsScheduleSaveEdit last wrote them.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class GpsScheduleSyncTimeEdit(private val value: Long) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putLong("gps_tracking_schedule_sync_time", value)
    }
}
