/*
 * Writes an integer under a key that is read from a string resource through the application
 * context when the edit runs.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

import com.renvabex.tochki.app.MainApplication

internal class SetIntValueEdit(private val stringResId: Int, private val value: Int) : Function1<SharedPreferences.Editor, Unit> {

    override fun invoke(editor: SharedPreferences.Editor) {
        // The value is stored as text, for example 5 becomes "5", so readers must parse it back.
        editor.putString(MainApplication.context.getString(stringResId), value.toString())
    }
}
