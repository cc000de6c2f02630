/*
 * Returns the app's default SharedPreferences, looked up from the application context on each
 * invocation, so edits made in this package all target that one store.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

import com.renvabex.tochki.app.MainApplication

internal object SettingsSharedPreferences : Function0<SharedPreferences> {

    override fun invoke(): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(MainApplication.context)
}
