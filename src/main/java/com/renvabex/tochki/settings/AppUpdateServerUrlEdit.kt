/*
 * Puts the given string under app_update_server_url in the editor it is applied to.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AppUpdateServerUrlEdit(private val value: String) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("app_update_server_url", value)
    }
}
