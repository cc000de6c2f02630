/*
 * Writes a Boolean under the key text of string resource key_provider_visibility, resolved through
 * MainApplication.context on each invoke.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication

internal class MainShowProviderEdit(private val value: Boolean) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putBoolean(MainApplication.context.getString(R.string.key_provider_visibility), value)
    }
}
