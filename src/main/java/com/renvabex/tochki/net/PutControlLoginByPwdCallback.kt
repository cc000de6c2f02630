/*
 * Handles the reply to a password login and passes the user id, JWT, refresh-cookie value and
 * error text to the handler. check decides success. The refresh value comes from the Set-Cookie
 * header and the id from the JWT. Each error or failure sends uid 0 and null tokens, and appId is
 * added to the message.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import com.renvabex.tochki.net.Net.getCookieValueByName
import com.renvabex.tochki.net.Net.getUidFromJWT
import com.renvabex.tochki.util.log.Logs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PutControlLoginByPwdCallback(
    private val funName: String,
    private val appId: String,
    private val handler: (uid: Long, token: String?, atoken: String?, error: String?) -> Unit
): Callback<RestAuth.PResponsePutControlLoginCode?> {
    override fun onResponse(
        call: Call<RestAuth.PResponsePutControlLoginCode?>,
        response: Response<RestAuth.PResponsePutControlLoginCode?>
    ) {
        if (check(response, funName)) {
            response.body()?.let {
                Logs.i(LOG_TAG, "$funName result code=${response.code()}")
                // Only the last Set-Cookie header is read. If no refresh value is found, the login
                // is reported as a cookie error even though the status passed check.
                val cookie = getCookieValueByName(response.headers().get("Set-Cookie")?: "", "refresh")
                if (cookie == null) {
                    handler.invoke(0L, null, null, "Parsing cookie error")
                }
                else {
                    handler.invoke(getUidFromJWT(it.jwt), it.jwt, cookie, null)
                }
            }
        }
        else {
            // appId goes into the text handed to the handler as well as the log, for example
            // "<funName> result code=403, appId: <appId>".
            val msg = "$funName result code=${response.code()}, appId: $appId"
            Logs.e(LOG_TAG, msg)
            handler.invoke(0L, null, null, msg)
        }
    }

    override fun onFailure(call: Call<RestAuth.PResponsePutControlLoginCode?>, t: Throwable) {
        val msg = t.message
        Logs.e(LOG_TAG, "Failure $funName: ${msg}, appId: ${appId}")
        handler.invoke(0L, null, null, msg?: "NULL")
    }
}
