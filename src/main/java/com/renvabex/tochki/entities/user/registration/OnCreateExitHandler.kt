/*
 * Exits the activity through exit() when invoked with false; true does nothing.
 */
package com.renvabex.tochki.entities.user.registration

class OnCreateExitHandler(
    private val activity: UserRegistrationActivity
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean){
        if(!ok){
            activity.exit()
        }
    }
}
