/*
 * Puts the given string under account_name, which AccountSaveNewEdit also writes and
 * AccountClearEdit empties.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AccountNameEdit(private val value: String) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("account_name", value)
    }
}
