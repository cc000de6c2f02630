/*
 * Puts the given string under server_control_full_path in the editor it is applied to.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class ServerUrlAuthEdit(private val value: String) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("server_control_full_path", value)
    }
}
