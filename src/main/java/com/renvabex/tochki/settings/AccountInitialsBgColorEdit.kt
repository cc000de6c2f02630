/*
 * Puts the given Int under account_initials_bg_color, the key AccountSaveNewEdit fills from
 * avatar.mBgColor.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AccountInitialsBgColorEdit(private val value: Int) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putInt("account_initials_bg_color", value)
    }
}
