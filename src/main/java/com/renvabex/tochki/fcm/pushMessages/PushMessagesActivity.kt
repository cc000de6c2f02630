/*
 * Shows the stored push messages in a portrait screen with a toolbar and a RecyclerView managed by
 * PushMessagesList. It subscribes to PushMessage.visorOnNewMessage, with this activity as owner,
 * and each new message triggers a list refresh. While the user has not yet acknowledged the hint
 * and unviewed messages exist, a snackbar explains that messages can be marked as read by swiping.
 */
package com.renvabex.tochki.fcm.pushMessages

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.popupSnackbar
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.log.Logs

class PushMessagesActivity : FragmentActivity() {
    private lateinit var mPushMessagesList: PushMessagesList

    override fun onCreate(savedInstanceState: Bundle?) {
        setPortraitOrientation()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_push_messages)

        val toolbar = findViewById<Toolbar>(R.id.abPushMessages)
        toolbar.setTitleAndOnBackHandler(getString(R.string.push_messages_title))

        val rvPushMessages = findViewById<RecyclerView>(R.id.rvPushMessages)
        mPushMessagesList = PushMessagesList(rvPushMessages)

        // This callback runs each time tryAddNew stores a message that was not seen before.
        PushMessage.visorOnNewMessage.subscribe(this) {
            Logs.i("PushMessagesActivity", "onNewMessage *****")
            mPushMessagesList.refresh()
        }

        // Both conditions must hold. Tapping OK sets the flag to true, so the hint is not shown
        // again.
        if (false == Settings.UserExperience::knowsHowToMarkAsReadPushMessages.get() && PushMessage.haveNewMessages()) {
            // alert about possibility to mark messages as read by swiping

            val text = getString(R.string.help_msg_mark_message_as_read)

            val snackbarBackgroundColor = colorFromRes(R.color.snack_bar_bkg_def)
            val contentView = findViewById<View>(android.R.id.content)

            popupSnackbar(text, "OK", snackbarBackgroundColor, contentView) { snackbar ->
                Settings.UserExperience.knowsHowToMarkAsReadPushMessages = true
                snackbar.dismiss()
            }
        }
    }
}
