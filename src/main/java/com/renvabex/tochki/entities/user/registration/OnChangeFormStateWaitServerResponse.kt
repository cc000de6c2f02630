/*
 * Shows the wait-for-server warning in tvRepeatAfterComment only while the form is in
 * WaitContactCheck and mModeWaitServerResponse is set; the text is changed on the UI thread.
 */
package com.renvabex.tochki.entities.user.registration

import com.renvabex.tochki.R

class OnChangeFormStateWaitServerResponse(
    private val activity : UserRegistrationActivity
): () -> Unit
{
    override fun invoke(){
        if((activity.signalFormState.value == UserRegistrationActivity.FormState.WaitContactCheck)
            && activity.mModeWaitServerResponse){
            activity.runOnUiThread {
                activity.mBinding.tvRepeatAfterComment.setText(
                    activity.getString(R.string.warn_wait_server_response)
                )
            }
        }
    }
}
