/*
 * Routes the reply to a tracking-schedule post to a handler that takes an error text or null. When
 * noContent accepts the response, the handler gets null. A 401 goes to onUnauthorized with the
 * same handler. Any other code is reported as "unsupported response code: N", without the call
 * name. Transport failures pass the throwable's message, or its description when that is null.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.noContent
import com.renvabex.tochki.net.Net.onUnauthorized
import com.renvabex.tochki.util.toastErrDebug
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PostTrackingScheduleCallback(
    private val funName: String,
    private val handler: (error: String?) -> Unit
): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // noContent is tested first, so a response it accepts never reaches the 401 comparison.
        when {
            noContent(response) -> {
                Log.d(LOG_TAG, "$funName: response code = ${response.code()}")
                handler.invoke(null)
            }
            response.code() == 401 -> {
                onUnauthorized(funName, false, handler)
            }
            else -> {
                toastErrDebug(LOG_TAG, "$funName: unsupported response code: ${response.code()}")
                handler.invoke("unsupported response code: ${response.code()}")
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        toastErrDebug(LOG_TAG, "Failure $funName: ${t.message}")
        handler.invoke(t.message ?: t.toString())
    }
}
