/*
 * Puts the given string under http-client-name, the key ServerHttpClientName reads and fills when
 * it is blank.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class ServerHttpClientNameEdit(private val value: String) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putString("http-client-name", value)
    }
}
