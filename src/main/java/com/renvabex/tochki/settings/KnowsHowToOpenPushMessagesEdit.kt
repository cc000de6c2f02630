/*
 * Writes the given boolean under the key for knowing how to open push messages, into the supplied
 * editor.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class KnowsHowToOpenPushMessagesEdit(val value: Boolean) : Function1<SharedPreferences.Editor, Unit> {

    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putBoolean("is_user_knows_how_to_open_push_messages", value)
    }
}
