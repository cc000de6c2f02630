/*
 * Obtains new tokens during a refresh and reports the JWT, the refresh-cookie value and an error
 * text to a handler. The response goes through check with the SKIP_AUTHORISATION_STATE_CHANGE
 * flag. Both token parameters are non-null, so every error path sends empty strings together with
 * the message.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import com.renvabex.tochki.net.Net.getCookieValueByName
import com.renvabex.tochki.util.log.Logs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RequestRefreshingTokensCallback(
    private val funName: String,
    private val handler: (token: String, atoken: String, error: String?) -> Unit
): Callback<RestAuth.PResponseRefreshTokens> {
    override fun onResponse(
        call: Call<RestAuth.PResponseRefreshTokens>,
        response: Response<RestAuth.PResponseRefreshTokens>
    ) {
        if (check(response, funName, Net.SKIP_AUTHORISATION_STATE_CHANGE)) {
            response.body()?.let {
                // The refresh value is taken from the last Set-Cookie header. If it cannot be
                // found, the new JWT is dropped and a cookie error is reported.
                val cookie = getCookieValueByName(response.headers().get("Set-Cookie")?: "", "refresh")
                if (cookie == null) {
                    Logs.e(LOG_TAG, "$funName: Parsing cookie error")
                    handler.invoke("", "", "Parsing cookie error")
                }
                else {
                    Logs.i(LOG_TAG, "$funName: new token received")
                    handler.invoke(it.jwt, cookie, null)
                }
            }
        }
        else {
            Logs.e(LOG_TAG, "$funName - response code is ${response.code()}")
            // The error text is only the status code as digits: a 401 reply yields "401", not a
            // descriptive message.
            handler.invoke("", "", response.code().toString())
        }
    }

    override fun onFailure(call: Call<RestAuth.PResponseRefreshTokens>, t: Throwable) {
        Logs.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler.invoke("", "", t.message ?: t.toString())
    }
}
