/*
 * Reacts to the outcome of loading the account. Null means success: it logs a LOGIN analytics
 * event and finishes with result code 1. "NOT_READY" shows a locked-profile dialog. Any other
 * string is shown as a retrieval error. Both failure paths keep the dialog in mDialogHelper and
 * send the form back to EnterContact.
 */
package com.renvabex.tochki.entities.user.registration

import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.renvabex.tochki.R
import com.renvabex.tochki.util.ui.Dialog

class SelectAccountResultHandler(
    private val activity : UserRegistrationActivity
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        if(s == null){
            // закрываем активити авторизации
            val builder = ParametersBuilder()
            // The METHOD parameter is the id of the delivery type returned by
            // waitingPasswordDeliveryType().
            builder.param(FirebaseAnalytics.Param.METHOD, activity.waitingPasswordDeliveryType().id)
            activity.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, builder.bundle)
            Log.d(
                UserRegistrationActivity.LOG_TAG,
                "User profile was successfully received from the server."
            )
            // 1 значит загружен пользователь
            activity.setResult(1, activity.intent)
            activity.finish() // закрываем активити.
        }
        else if(s=="NOT_READY"){
            activity.mDialogHelper.dialog = Dialog.ok(
                activity,
                activity.getString(R.string.msg_user_profile_locked)
            )
            // возвращаем к началу
            activity.signalFormState.send(UserRegistrationActivity.FormState.EnterContact)
        }
        else{
            activity.mDialogHelper.dialog = Dialog.ok(
                activity,
                activity.getString(R.string.info_retrieval_error),
                s
            )
            // возвращаем к началу
            activity.signalFormState.send(UserRegistrationActivity.FormState.EnterContact)
        }

    }
}
