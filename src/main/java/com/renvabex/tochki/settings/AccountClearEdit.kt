/*
 * Overwrites the seven account keys that AccountSaveNewEdit fills with zero or empty values
 * instead of removing them, so reads return these values rather than their defaults;
 * account_payment_required_since is left untouched.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal object AccountClearEdit : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putLong("account_uid", 0L)
        editor.putString("account_name", "")
        editor.putString("account_initials_text", "")
        editor.putInt("account_initials_bg_color", 0)
        editor.putString("account_jwt", "")
        editor.putString("account_jwt_request", "")
        editor.putString("account_app_id", "")
    }
}
