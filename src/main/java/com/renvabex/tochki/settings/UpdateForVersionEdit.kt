package com.renvabex.tochki.settings

import android.content.SharedPreferences

/**
 * Leaves only pref_version, set to 17; every other stored setting is lost.
 */
internal object UpdateForVersionEdit : Function1<SharedPreferences.Editor, Unit> {

    // Drops all stored preferences and records the current preferences version
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.clear()
        editor.putInt("pref_version", 17)
    }
}
