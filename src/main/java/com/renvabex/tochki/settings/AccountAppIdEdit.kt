/*
 * Puts the given string under account_app_id, a key AccountSaveNewEdit and AccountClearEdit also
 * write.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AccountAppIdEdit(private val value: String) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("account_app_id", value)
    }
}
