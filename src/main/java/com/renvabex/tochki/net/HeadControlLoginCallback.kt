/*
 * Reports a header-only login response through a two-argument handler. When Net.check accepts the
 * response, the X-Code-Delivery header value is passed as the message, or an empty string if the
 * header is absent. Otherwise the handler gets "funName result code=N", and a transport failure
 * gives the throwable's message.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HeadControlLoginCallback(private val funName: String,
                               private val handler: (message:String?, error: String?) -> Unit)
    : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        when {
            Net.check(response, funName) -> {
                (response.headers().get("X-Code-Delivery")?:"").let{
                    Log.d(LOG_TAG, "$funName codeDelivery = $it")
                    handler(it, null)
                }
            }
            else -> {
                val error = "$funName result code=${response.code()}"
                Log.d(LOG_TAG, error)
                handler(null, error)
            }
        }
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler(null, t.message ?: t.toString())
    }
}
