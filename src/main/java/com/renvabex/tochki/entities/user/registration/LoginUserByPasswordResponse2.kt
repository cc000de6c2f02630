/*
 * Does the same as LoginUserByPasswordResponse1: it passes each login result, with the stored
 * newAppId, unchanged to the activity's processLoginResponse.
 */
package com.renvabex.tochki.entities.user.registration

class LoginUserByPasswordResponse2(
    private val activity: UserRegistrationActivity,
    private val newAppId : String
) : (Long, String?, String?, String?) -> Unit {
    override fun invoke(
        uid: Long,
        jwt: String?,
        jwtRequest: String?,
        errMessage: String?
    ){
        activity.processLoginResponse(activity, newAppId, uid, jwt, jwtRequest, errMessage)
    }
}
