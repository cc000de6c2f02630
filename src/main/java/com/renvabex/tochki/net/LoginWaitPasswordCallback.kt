/*
 * Reports a login password request's result to a handler that receives null on success and an
 * error string otherwise. A response accepted by Net.check with a non-null body counts as success.
 * A rejected one gives "funName result code=N", and a network failure passes the throwable's
 * message or toString.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginWaitPasswordCallback(private val funName: String,
                                private val handler: (message: String?) -> Unit)
    : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        when {
            Net.check(response, funName) -> {
                response.body()?.let{
                    Log.d(LOG_TAG, "$funName result code=${response.code()}")
                    handler(null)
                }
            }
            else -> {
                val error = "$funName result code=${response.code()}"
                Log.d(LOG_TAG, error)
                handler(error)
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler(t.message ?: t.toString())
    }
}
