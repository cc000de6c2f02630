/*
 * Stores the given string, unparsed, under the "webdav_json" key in the supplied SharedPreferences
 * editor.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class WebdavSettingsJsonEdit(private val value: String) : Function1<SharedPreferences.Editor, Unit> {

    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("webdav_json", value)
    }
}
