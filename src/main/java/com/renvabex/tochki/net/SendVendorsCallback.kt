/*
 * Handles the server's reply to a vendor upload and reports through handler. A checked response
 * with a body goes to Net.handleSyncErrors with a SendVendorsSyncErrorHandler. With no body, the
 * result is saved with no errors and the handler gets null. A 401 goes to Net.onUnauthorized, and
 * other codes or failures become messages.
 */
package com.renvabex.tochki.net

import android.util.Log

import com.renvabex.tochki.util.toastErrDebug

import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendVendorsCallback(private val funName: String,
                          private val vendors: List<RestControl.Vendor>,
                          private val handler: ((String?) -> Unit)) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (Net.check(response, funName, HTTP_UNAUTHORIZED, Net.SKIP_NO_CONTENT)) {
            Log.d(Net.LOG_TAG, "${funName}: response code = ${response.code()}")
            if (response.body() != null) {
                // The body is read with string(), which consumes it, so it can be read only once
                // here.
                Net.handleSyncErrors(response.body()!!.string(), SendVendorsSyncErrorHandler(vendors, funName, handler))
            } else {
                Net.sendVendorsDbSaveResult(funName, vendors, null)
                handler(null)
            }
        } else if (response.code() == HTTP_UNAUTHORIZED){
            Net.onUnauthorized(funName, false, handler = handler)
        } else {
            // The message carries the function name and the status code, for example "name:
            // response code = 500".
            handler("${funName}: response code = ${response.code()}")
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        toastErrDebug(Net.LOG_TAG, "Failure $funName: ${t.message}")
        // Falls back to toString when the throwable has no message.
        handler(t.message ?: t.toString())
    }
}  // SendVendorsCallback
