/*
 * Shows the can't-get-password section and opens a two-button dialog that says the contact was not
 * invited.
 */
package com.renvabex.tochki.entities.user.registration

import com.renvabex.tochki.R
import com.renvabex.tochki.util.ui.Dialog

class RunSendContactCantGetPassword(
    private val activity : UserRegistrationActivity
) : () -> Unit
{
    override fun invoke(){
        activity.showCantGetPassword()

        // Email mode picks the email text; any other mode picks the phone text.
        val msgId =
            if(activity.mSwitchContactType==UserRegistrationActivity.SwitchContactType.Email) {
                R.string.msg_user_not_invited_as_agent_on_email
            }
            else{
                R.string.msg_user_not_invited_as_agent_on_phone
            }

        // Button labels are OK and help. RunSendContactCloseDialog opens login help when it gets
        // false.
        val items : Array<String?> = arrayOf(
            activity.getString(R.string.ok_ok),
            activity.getString(R.string.help_title)
        )

        // The dialog is kept in mDialogHelper so that RunSendContactCloseDialog can dismiss it.
        activity.mDialogHelper.dialog = Dialog.onOkCancel(
            activity, "", activity.getString(msgId), items,
            RunSendContactCloseDialog(activity)
        )
    }
}
