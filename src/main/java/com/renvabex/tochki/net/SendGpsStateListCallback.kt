/*
 * Reports the result of sending a list of GPS states as an error text, where null means success.
 * check receives 401 and SKIP_NO_CONTENT. When it approves, the handler gets null whether or not a
 * body arrived.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import com.renvabex.tochki.net.Net.getErrorDescription
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toastErrDebug
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SendGpsStateListCallback(
    private val funName: String,
    private val handler: (error: String?) -> Unit,
    ): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        if (check(response, funName, 401, Net.SKIP_NO_CONTENT)) {
            response.body()?.let {
                handler.invoke(null)
            } ?: run { handler.invoke(null) }
        }
        else {
            // A server description is logged and passed on. Without one the text is "Error
            // <funName>: <code>", for example "Error <funName>: 503".
            getErrorDescription(response)?.let {
                Logs.e(LOG_TAG, "Error $funName: $it")
                handler.invoke(it)
            } ?: run { handler.invoke("Error $funName: ${response.code()}") }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        toastErrDebug(LOG_TAG, "Failure $funName: ${t.message}")
        handler.invoke(t.message ?: t.toString())
    }
}
