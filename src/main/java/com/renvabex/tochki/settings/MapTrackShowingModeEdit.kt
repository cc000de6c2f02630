/*
 * Puts the given integer mode under the "map_track_showing_mode" key into the supplied
 * SharedPreferences editor.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class MapTrackShowingModeEdit(private val value: Int) : Function1<SharedPreferences.Editor, Unit> {

    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putInt("map_track_showing_mode", value)
    }
}
