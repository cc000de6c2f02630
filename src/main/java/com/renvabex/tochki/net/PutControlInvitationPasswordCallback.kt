/*
 * Completes a login with an invitation password by passing a user id, an access token, a
 * refresh-cookie value and an error text to one handler. On an approved body, the refresh value is
 * taken from the Set-Cookie header and the user id is derived from the returned JWT. Every error
 * path sends uid 0 and null tokens with a message, and HTTP 401 gets a localized text.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import com.renvabex.tochki.net.Net.getCookieValueByName
import com.renvabex.tochki.net.Net.getUidFromJWT
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PutControlInvitationPasswordCallback(
    private val funName: String,
    private val handler: (uid: Long, token: String?, atoken: String?, error: String?) -> Unit
) : Callback<RestAuth.PResponsePutControlLoginCode?> {
    override fun onResponse(
        call: Call<RestAuth.PResponsePutControlLoginCode?>,
        response: Response<RestAuth.PResponsePutControlLoginCode?>
    ) {
        if (check(response, funName)) {
            response.body()?.let {
                Log.d(LOG_TAG, "$funName result code=${response.code()}")
                // OkHttp's Headers.get returns only the last Set-Cookie header. A missing header
                // becomes an empty string so the parser always gets a non-null input, and a null
                // result means no refresh value was found.
                val cookie = getCookieValueByName(
                    response.headers().get("Set-Cookie") ?: "",
                    "refresh"
                )
                if (cookie == null) {
                    handler.invoke(0L, null, null, "Parsing cookie error")
                } else {
                    handler.invoke(
                        getUidFromJWT(it.jwt),
                        it.jwt,
                        cookie,
                        null
                    )
                }
            }
        } else {
            var msg = "$funName result code=${response.code()}"
            // For 401 the generic text is replaced by a string resource formatted with the code
            // and read through the application context.
            if (response.code() == 401) {
                msg = MainApplication.context.getString(
                    R.string.msg_error_user_not_in_subdivision,
                    response.code()
                )
            }
            Log.d(LOG_TAG, msg)
            handler.invoke(0L, null, null, msg)
        }
    }

    override fun onFailure(call: Call<RestAuth.PResponsePutControlLoginCode?>, t: Throwable) {
        val msg = t.message
        Log.e(LOG_TAG, "Failure $funName: $msg")
        // A null throwable message is sent as the literal text "NULL", so the error argument is
        // never null here.
        handler.invoke(0L, null, null, msg ?: "NULL")
    }
}
