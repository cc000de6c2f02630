/*
 * Reports the outcome of deleting an event photo to a handler that takes only an error text, where
 * null means the server accepted the deletion. Net.check decides success and gets
 * Net.SKIP_NO_CONTENT as an extra argument. A rejected reply with code 404, for example, reaches
 * the handler as "Error HTTP 404".
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.util.log.Logs
import java.util.UUID
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteEventPhotoCallback(private val funName: String, private val photoId: UUID, private val handler: (errStr: String?) -> Unit) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (Net.check(response, funName, Net.SKIP_NO_CONTENT)) {
            Logs.d(Net.LOG_TAG, "$funName - deleted photo on server, id = $photoId")
            handler(null)
        } else {
            val errStr = "Failure $funName - response error: ${response.code()}"
            Log.e(Net.LOG_TAG, errStr)
            // In the form Net.getErrorCode reads, as the upload's callback reports it
            handler("Error HTTP ${response.code()}")
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e(Net.LOG_TAG, "Failure $funName: ${t.message}")
        // Uses the throwable's text when its message is null, so a transport failure never reaches
        // the handler as null, which would read as success.
        handler(t.message ?: t.toString())
    }
}
