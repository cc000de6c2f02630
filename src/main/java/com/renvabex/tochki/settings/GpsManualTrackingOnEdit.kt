/*
 * Puts the given Boolean under the literal key manual_tracking_is_on, unlike the GPS flags keyed
 * by string resources.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class GpsManualTrackingOnEdit(private val value: Boolean) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putBoolean("manual_tracking_is_on", value)
    }
}
