/*
 * Fetches one pending push command as plain text and runs it at once through
 * PushHandler.handleNow. There is no handler, so a rejected response is dropped silently and a
 * transport failure goes only to toastErrDebug.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.fcm.PushHandler
import com.renvabex.tochki.util.toastErrDebug
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetCommandCallback(private val funName: String) : Callback<ResponseBody?> {
    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
        if (Net.check(response, funName)) {
            response.body()?.let { body ->
                val command = body.string()
                Log.d(Net.LOG_TAG, "$funName: response code ${response.code()}, received push command: $command")
                PushHandler.handleNow(command)
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        toastErrDebug(Net.LOG_TAG, "Failure $funName: ${t.message}")
    }
}
