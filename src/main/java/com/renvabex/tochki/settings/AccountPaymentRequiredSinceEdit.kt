/*
 * Stores the given Long under account_payment_required_since and mirrors it in memory.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class AccountPaymentRequiredSinceEdit(private val value: Long) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putLong("account_payment_required_since", value)

        // The cache is set when invoke runs, not when the editor is committed, so the cache can
        // hold the value before it is saved.
        Settings.Account.paymentRequiredSinceCached = value
    }
}
