/*
 * Handles a password-error result: it always clears the wait flag, then shows a non-null message
 * as a toast, or on null returns to EnterPassword and leaves mLoginType unchanged.
 */
package com.renvabex.tochki.entities.user.registration

import com.renvabex.tochki.util.longToast

class RunSendContactPasswordError(
    private val activity : UserRegistrationActivity
) : (String?) -> Unit
{
    override fun invoke(s: String?) {
        activity.mModeWaitServerResponse = false
        if(s!=null) {
            activity.longToast(s)
        }
        else{
            activity.signalFormState.send(UserRegistrationActivity.FormState.EnterPassword)
        }
    }
}
