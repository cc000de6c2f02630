package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toastErrDebug
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FCMTokenCallback(private val funName: String,
                       private val handler: (message: String?) -> Unit
)  : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        when {
            response.isSuccessful -> {
                Net.FCM.isNeedToPost = false
                Log.d(LOG_TAG, "$funName: response code = ${response.code()}")
                handler(null)
            }
            // 409 means the same token was sent, so it counts as posted and clears isNeedToPost as
            // on success.
            response.code() == 409 -> {
                Logs.i(LOG_TAG, "$funName: send same token.")
                Net.FCM.isNeedToPost = false
                handler(null)
            }
            response.code() == 401 -> {
                // Retry is false here. For 401 and the other codes, isNeedToPost is left unchanged.
                Net.onUnauthorized(funName, false, handler)
            }
            else -> {
                toastErrDebug(LOG_TAG, "$funName: unsupported response code: ${response.code()}")
                handler("$funName: unsupported response code: ${response.code()}")
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // A transport failure leaves isNeedToPost unchanged.
        toastErrDebug(LOG_TAG, "Failure $funName: ${t.message}")
        handler(t.message ?: t.toString())
    }
}
