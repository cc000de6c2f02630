/*
 * Puts the given flag under the "check_app_patches" key into the SharedPreferences editor it is
 * invoked with.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class CheckPatchesEdit(private val value: Boolean) : Function1<SharedPreferences.Editor, Unit> {

    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putBoolean("check_app_patches", value)
    }
}
