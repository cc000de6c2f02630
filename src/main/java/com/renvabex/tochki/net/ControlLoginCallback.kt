/*
 * Turns the result of a control login request into one handler call with either the parsed
 * response or an error string. Status 400 gives "BAD_REQUEST". A 401 whose error body holds an
 * invitation id leads to Net.acceptInvitation for the stored contact, and that call's result is
 * passed on. Other 401 cases give "UNAUTHORIZED".
 */
package com.renvabex.tochki.net

import android.util.Log
import com.google.gson.Gson
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.RestControl.InvitationWait
import com.renvabex.tochki.net.RestControl.PContact
import com.renvabex.tochki.net.RestControl.PResponseControlLogin
import com.renvabex.tochki.util.log.Logs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ControlLoginCallback(
    private val funName: String,
    private val handler: (response: PResponseControlLogin?, error: String?) -> Unit,
    private val contact: PContact
) : Callback<PResponseControlLogin> {

    override fun onResponse(
        call: Call<PResponseControlLogin>,
        response: Response<PResponseControlLogin>
    ) {
        when {
            // Net.check also receives 401 here; when it accepts the response, a non-null body goes
            // to the handler and a null body leads to no handler call.
            Net.check(response, funName, 401) -> {
                response.body()?.let {
                    Log.d(LOG_TAG, "$funName is ok, contact: $contact")
                    handler(it, null)
                }
            }
            else -> {
                when (response.code()) {
                    400 -> {
                        handler(null, "BAD_REQUEST")
                    }
                    401 -> {
                        // string() reads and consumes the error body, so it is read only once,
                        // here; null means the response had no error body.
                        val str = response.errorBody()?.string()
                        if (str == null)
                            handler(null, "UNAUTHORIZED")
                        else {
                            // Malformed JSON is logged and reported as UNAUTHORIZED, and the
                            // return ends onResponse.
                            val invitationWait = try {
                                Gson().fromJson(str, InvitationWait::class.java)
                            } catch (e: Exception) {
                                Logs.e(Net.LOG_TAG,"$funName: Error of json-parsing string: '$str'. Exception: $e")
                                handler(null, "UNAUTHORIZED");
                                return
                            }
                            val invitationId = invitationWait?.invitation?.invitationId
                            if (invitationId == null) {
                                Logs.e(Net.LOG_TAG,"$funName: Empty invitationId in json-string: '$str'.")
                                handler(null, "UNAUTHORIZED");
                                return
                            }
                            // The invitation id is sent as a string; any error from accepting it
                            // becomes UNAUTHORIZED, otherwise its response reaches this handler.
                            Net.acceptInvitation(contact, invitationWait.invitation!!.invitationId.toString())
                            { resp, err ->
                                if(err != null)
                                    handler(null, "UNAUTHORIZED")
                                else
                                    handler(resp, null)
                            }
                        }
                    }
                    else -> {
                        // Example: code 500 with message "Server Error" yields "(500) Server
                        // Error".
                        handler(null, "(${response.code()}) ${response.message()}")
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<PResponseControlLogin>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: login: ${t.message}")
        // Uses toString when the throwable has no message.
        handler(null, t.message ?: t.toString())
    }
}
