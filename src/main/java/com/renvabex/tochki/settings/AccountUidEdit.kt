/*
 * Puts the given Long under account_uid, which AccountClearEdit resets to 0L.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AccountUidEdit(private val value: Long) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putLong("account_uid", value)
    }
}
