/*
 * Puts the given string under account_initials_text, the key AccountSaveNewEdit fills from
 * avatar.mText.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AccountInitialsTextEdit(private val value: String) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("account_initials_text", value)
    }
}
