/*
 * Loads the user's control profile, stores it as an agent with provider, and bumps
 * Net.signalUserProfileUpdateCounter to signal the change. A 401 reply triggers a token refresh
 * through Net.jwtUpdate and then reissues the whole request with the same handler, so the handler
 * is called when that retry ends. Replies of 404 and 406 mark the profile locked and report
 * "NOT_READY".
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveUserAsAgentWithProvider
import com.renvabex.tochki.util.log.Logs
import java.net.HttpURLConnection.HTTP_NOT_ACCEPTABLE
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetControlProfileCallback(private val funName: String, private val handler: (errStr: String?) -> Unit) : Callback<RestControl.UserAsAgent?> {
    override fun onResponse(call: Call<RestControl.UserAsAgent?>, response: Response<RestControl.UserAsAgent?>) {
        // These three codes are passed to Net.check as extra arguments, and each is then handled
        // in the else branch below.
        if (Net.check(
                response, funName,
                HTTP_UNAUTHORIZED,  // response.code() == 401
                HTTP_NOT_FOUND,  // response.code() == 404
                HTTP_NOT_ACCEPTABLE  // response.code() == 406
        )) {
            response.body()?.let { agent ->
                Net.setProfileLocked(false)
                RDatabase.getInstance(MainApplication.context).saveUserAsAgentWithProvider(agent)
                // Raises the counter by one, for example from 3 to 4, so each stored profile
                // produces a new value.
                Net.signalUserProfileUpdateCounter.send(Net.signalUserProfileUpdateCounter.value + 1)
                handler(null)
                Log.d(Net.LOG_TAG, "$funName: id=${agent.id} name='${agent.name}' mUserProfileUpdateCounter=${Net.signalUserProfileUpdateCounter.value}")
                // Push commands carried in the reply's headers are processed only after the
                // profile is stored and the handler has run.
                Net.tryProcessPushCommandsInHeaders(response.headers())
            }
        } else {
            Logs.e(Net.LOG_TAG, "Failure $funName! Code: ${response.code()}")
            // Codes other than 401, 404 and 406 are only logged, and the handler is not called for
            // them.
            when (response.code()) {
                HTTP_UNAUTHORIZED -> {
                    // чтобы принудительно обновить локальный настроечный JWT
                    Log.d(Net.LOG_TAG, "$funName: need to refresh JWT from server...")
                    Net.jwtUpdate.requestAndUpdateTokens(funName) { errStr ->
                        if (errStr == null) {
                            Log.d(Net.LOG_TAG, "$funName: new token received")
                            Net.getControlProfile(handler)
                        } else {
                            Log.e(Net.LOG_TAG, "$funName: $errStr")
                            handler(errStr)
                        }
                    }
                }
                HTTP_NOT_FOUND, HTTP_NOT_ACCEPTABLE -> {
                    Net.setProfileLocked(true)
                    handler("NOT_READY")
                }
            }
        }
    }

    override fun onFailure(call: Call<RestControl.UserAsAgent?>, t: Throwable) {
        val errStr = "Failure $funName: ${t.message}"
        Logs.e(Net.LOG_TAG, errStr)
        handler(errStr)
    }
}
