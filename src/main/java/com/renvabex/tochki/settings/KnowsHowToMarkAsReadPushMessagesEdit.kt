/*
 * Writes the given boolean under the key for knowing how to mark push messages as read, into the
 * supplied editor.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences

internal class KnowsHowToMarkAsReadPushMessagesEdit(val value: Boolean) : Function1<SharedPreferences.Editor, Unit> {

    override fun invoke(editor: SharedPreferences.Editor) {
        editor.putBoolean("is_user_knows_how_to_mark_as_read_push_messages", value)
    }
}
