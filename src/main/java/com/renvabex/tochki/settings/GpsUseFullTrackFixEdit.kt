/*
 * Writes a Boolean under the key text of string resource key_gps_use_full_smooth_tracking, looked
 * up through MainApplication.context each time invoke runs.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication

internal class GpsUseFullTrackFixEdit(private val value: Boolean) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putBoolean(MainApplication.context.getString(R.string.key_gps_use_full_smooth_tracking), value)
    }
}
