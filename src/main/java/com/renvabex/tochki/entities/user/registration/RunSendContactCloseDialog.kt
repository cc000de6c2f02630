package com.renvabex.tochki.entities.user.registration

/**
 * Handles the result of the not-invited dialog built in RunSendContactCantGetPassword.
 */
class RunSendContactCloseDialog(
    private val activity: UserRegistrationActivity
) : (Boolean) -> Unit{
    override fun invoke(ok: Boolean){
        activity.mDialogHelper.dialog?.dismiss() // в любом случае закрываем диалог
        if(!ok){
            // выбрана вторая кнопка - помощь
            activity.showHelpLogin()
        }
    }
}
