/*
 * Copies a UserAccount into the seven account keys in one editor pass, so they take effect
 * together when the editor is committed; the single-field Edit classes use the same keys, and
 * AccountClearEdit resets all seven.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

import com.renvabex.tochki.entities.user.profile.UserAccount

internal class AccountSaveNewEdit(private val account: UserAccount) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putLong("account_uid", account.uid)
        editor.putString("account_name", account.name)
        // The avatar's mText and mBgColor feed the two initials keys.
        editor.putString("account_initials_text", account.avatar.mText)
        editor.putInt("account_initials_bg_color", account.avatar.mBgColor)
        editor.putString("account_jwt", account.jwt)
        editor.putString("account_jwt_request", account.jwtRequest)
        editor.putString("account_app_id", account.appId)
    }
}
