/*
 * Handles the reply to a track upload, calling handler with an error message (null on success) and
 * a wait in milliseconds. The wait is nonzero only for a 406 that carries a Retry-After header. A
 * checked response with a body clears the device conflict flag before reporting success. A 401
 * goes through Net.onUnauthorized, a 409 sets the conflict flag, and 412 and 406 each map to their
 * own error.
 */
package com.renvabex.tochki.net

import android.util.Log

import com.renvabex.tochki.util.isInt
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toastErrDebug

import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_NOT_ACCEPTABLE
import java.net.HttpURLConnection.HTTP_PRECON_FAILED
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendTrackItemsCallback(private val funName: String, private val handler: ((String?, Long) -> Unit)) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        if (Net.check(response, "sendTrack", HTTP_UNAUTHORIZED, HTTP_CONFLICT, HTTP_BAD_REQUEST, HTTP_NOT_ACCEPTABLE, HTTP_PRECON_FAILED)) {
            if (response.body() != null) {
                Log.d(Net.LOG_TAG, "${funName}: response code = ${response.code()}")
                Net.setDeviceConflict(false)
                handler(null, 0)
                // Push commands in the headers are handled only after the handler has been told of
                // success.
                Net.tryProcessPushCommandsInHeaders(response.headers())
            }
        } else {
            when (response.code()) {
                // The unauthorized path expects a one-argument handler, so the adapter supplies a
                // zero wait.
                HTTP_UNAUTHORIZED -> Net.onUnauthorized(funName, false, SendTrackItemsUnauthorizedHandler(handler))
                HTTP_CONFLICT -> {
                    Logs.e(Net.LOG_TAG, "$funName: device conflict - HTTP_CONFLICT (409)")
                    Net.setDeviceConflict(true)
                }
                HTTP_PRECON_FAILED -> handler("ERROR_TRACK_SEND_PERIOD_TOO_OLD", 0)
                HTTP_NOT_ACCEPTABLE -> {
                    // OkHttp looks up header names case-insensitively.
                    val retryAfter = response.headers()["Retry-After"]
                    if (retryAfter != null) {
                        var timeToWait: Long = 0
                        // Retry-After is treated as seconds: a value of 30 gives 30 * 1000 = 30000
                        // ms. A non-integer such as an HTTP date falls back to 600000 ms.
                        if (retryAfter.isInt())
                            // The 1000L factor makes the product a Long, so even Int.MAX_VALUE
                            // seconds cannot overflow.
                            timeToWait = retryAfter.toInt() * 1000L
                        else {
                            // fall back to 10 minutes
                            timeToWait = 10L * 60L * 1000L
                            Logs.e(Net.LOG_TAG, "$funName, error HTTP_NOT_ACCEPTABLE with wrong delay value: $retryAfter")
                        }

                        handler("HTTP_NOT_ACCEPTABLE (406)", timeToWait)
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        toastErrDebug(Net.LOG_TAG, "Failure $funName: ${t.message}")
        handler(t.message ?: t.toString(), 0)
    }
}
