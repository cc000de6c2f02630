/*
 * Saves the chosen password delivery type as its integer code under "prop_delivery_code_by_call",
 * so whoever reads the key must map the code back to a type.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

import com.renvabex.tochki.entities.user.registration.UserRegistrationActivity

internal class PasswordDeliveryTypeEdit(private val value: UserRegistrationActivity.PasswordDeliveryType?) : Function1<SharedPreferences.Editor, Unit> {

    override fun invoke(editor: SharedPreferences.Editor) {
        // -1 is stored when no delivery type is chosen
        editor.putInt("prop_delivery_code_by_call", value?.code ?: -1)
    }
}
