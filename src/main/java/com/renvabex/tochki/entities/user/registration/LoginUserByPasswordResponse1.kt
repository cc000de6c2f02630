/*
 * Function object that passes each login result (uid, jwt, jwtRequest, errMessage), plus the
 * stored newAppId, to the activity's processLoginResponse.
 */
package com.renvabex.tochki.entities.user.registration

class LoginUserByPasswordResponse1(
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
