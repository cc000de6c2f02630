/*
 * Handles the result of sending the contact: it always clears the wait flag, then shows a non-null
 * message as a toast, or on null sets AcceptInvitation login and moves to password entry.
 */
package com.renvabex.tochki.entities.user.registration

import com.renvabex.tochki.util.longToast

class RunSendContactAcceptInvitation(
    private val activity : UserRegistrationActivity
) : (String?) -> Unit
{
    override fun invoke(s: String?) {
        activity.mModeWaitServerResponse = false
        if(s!=null) {
            activity.longToast(s)
        }
        else{
            activity.mLoginType = UserRegistrationActivity.LoginType.AcceptInvitation
            activity.signalFormState.send(UserRegistrationActivity.FormState.EnterPassword)
        }
    }
}
