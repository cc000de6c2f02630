/*
 * Reports the outcome of an invitation request to one handler that takes an error text, where null
 * means success. The response is first passed to check. On approval the code is logged and null is
 * handed on. Otherwise a message with the HTTP code is logged and passed on.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PostInvitationCallback(
    private val handler: (error: String?) -> Unit
): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        if (check(response, "putInvitation")) {
            // On an approved response the handler runs only when the body is non-null.
            response.body()?.let {
                Log.d(LOG_TAG, "putInvitation result code=${response.code()}")
                handler.invoke(null)
            }
        }
        else {
            val msg = "putInvitation result code=${response.code()}"
            Log.d(LOG_TAG, msg)
            handler.invoke(msg)
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // The failure text can itself be null, so the throwable's description is used instead.
        val msg = t.message ?: t.toString()
        Log.e(LOG_TAG, "Failure putInvitation: $msg")
        handler.invoke(msg)
    }
}
