/*
 * Passes a successfully received server time to the handler.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The handler is called only with a server time; failures are only logged.
 */
internal class GetServerTimeCallback(
    private val funName: String,
    private val handler: (Rest.ServerTime) -> Unit
) : Callback<Rest.ServerTime> {
    override fun onResponse(call: Call<Rest.ServerTime>, response: Response<Rest.ServerTime>) {
        if (Net.check(response, funName)) {
            response.body()?.let {
                // millisecond and utc are logged together so the two server values can be
                // compared.
                Log.d(LOG_TAG, "$funName: server time = ${it.millisecond} (${it.utc})")
                handler(it)
            }
        } else {
            // Neither this branch nor onFailure calls the handler. Callers must not wait on it for
            // an answer.
            Log.e(LOG_TAG, "$funName result code=${response.code()}")
        }
    }

    override fun onFailure(call: Call<Rest.ServerTime>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
    }
}
