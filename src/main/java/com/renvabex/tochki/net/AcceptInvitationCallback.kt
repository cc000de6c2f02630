/*
 * Adapts the Retrofit reply to an invitation acceptance into the login-response shape that the
 * caller's handler takes, so every outcome goes through one handler. Success gives a login
 * response with a null error, while an HTTP error or a transport failure gives a null response
 * with a message.
 */
package com.renvabex.tochki.net

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AcceptInvitationCallback(private val funName: String, private val handler: (loginResponse: RestControl.PResponseControlLogin?, errStr: String?) -> Unit, private val invitationId: String) : Callback<RestControl.PResponseAcceptInvitation> {
    override fun onResponse(call: Call<RestControl.PResponseAcceptInvitation>, response: Response<RestControl.PResponseAcceptInvitation>) {
        if (Net.check(response, funName)) {
            // When the body is null, the handler is not called at all.
            response.body()?.let {
                Log.d(Net.LOG_TAG, "$funName result code=${response.code()}")
                // invitationInternal comes from the constructor rather than the reply, and invitationCode stays null.
                handler(RestControl.PResponseControlLogin(invitationCode = null, jwtTemporary = it.jwt, location = it.location, invitationInternal = invitationId), null)
            }
        } else {
            val errStr = "$funName result code=${response.code()}"
            Log.d(Net.LOG_TAG, errStr)
            handler(null, errStr)
        }
    }
    override fun onFailure(call: Call<RestControl.PResponseAcceptInvitation>, t: Throwable) {
        Log.e(Net.LOG_TAG, "Failure $funName: ${t.message}")
        // Falls back to the throwable's text when its message is null, so the error passed on is
        // never null.
        handler(null, t.message ?: t.toString())
    }
}
