/*
 * Puts the given string under account_jwt_request, which AccountSaveNewEdit also writes and
 * AccountClearEdit empties.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AccountJwtRequestEdit(private val value: String) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("account_jwt_request", value)
    }
}
