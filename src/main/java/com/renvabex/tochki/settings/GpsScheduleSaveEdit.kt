/*
 * Stores a schedule's JSON, its source code and a sync time as three writes on one editor, so they
 * take effect together.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

import com.renvabex.tochki.workSchedule.WorkSchedule

internal class GpsScheduleSaveEdit(private val schedule: WorkSchedule?,
                                   private val source: WorkSchedule.Source,
                                   private val time: Long) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        // A null schedule becomes an empty string; the key is not removed.
        val scheduleJson = schedule?.toJson() ?: ""
        editor.putString("gps_tracking_schedule", scheduleJson)

        editor.putInt("gps_tracking_schedule_source", source.code)

        editor.putLong("gps_tracking_schedule_sync_time", time)
    }
}
