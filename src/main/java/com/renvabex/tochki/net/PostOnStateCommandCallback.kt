/*
 * Maps the HTTP status of a state-command post onto a handler that receives an error text or null.
 * Successful statuses collapse to 0 so one when can branch on them. Both 0 and 404 report success.
 * A 401 is passed with the same handler to onUnauthorized, and any other status becomes an error
 * message. Transport failures report the throwable's message, or its description when the message
 * is null.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.onUnauthorized
import com.renvabex.tochki.util.toastErrDebug
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PostOnStateCommandCallback(
    private val funName: String,
    private val handler: (error: String?) -> Unit
): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // Example: a 204 reply is successful and becomes 0. A 500 stays 500 and reaches the else
        // branch, which produces "<funName>: unsupported response code: 500".
        val code = if (response.isSuccessful) 0 else response.code()
        when (code) {
            0 -> {
                Log.d(LOG_TAG, "$funName: response code = ${response.code()}")
                handler.invoke(null)
            }
            401 -> {
                onUnauthorized(funName, false, handler)
            }
            404 -> {
                Log.d(LOG_TAG, "$funName: response code = ${response.code()} - not found confirmId.")
                handler.invoke(null)
            }
            else -> {
                toastErrDebug(LOG_TAG, "$funName: unsupported response code: ${response.code()}")
                handler.invoke("$funName: unsupported response code: ${response.code()}")
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        toastErrDebug(LOG_TAG, "Failure $funName: ${t.message}")
        handler.invoke(t.message ?: t.toString())
    }
}
