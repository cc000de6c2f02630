/*
 * Stores one Boolean whose key comes from string resources rather than a literal, so changing that
 * resource string moves the value to a different preference key.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication

internal class MainShowMenuWebTochkiSvEdit(private val value: Boolean) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        // Writes the R.string.key_menu_web_tochki_sv_visibility key and needs
        // MainApplication.context to be initialised.
        editor.putBoolean(MainApplication.context.getString(R.string.key_menu_web_tochki_sv_visibility), value)
    }
}
