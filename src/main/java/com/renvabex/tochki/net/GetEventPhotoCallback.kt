/*
 * Reports the outcome of a task-photo download to the handler as either the image bytes or an
 * error text. taskId and photoId are used only in the log line.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.util.log.Logs
import java.util.UUID
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetEventPhotoCallback (private val funName: String,
                             private val handler: (data: ByteArray?, error: String?) -> Unit,
                             private val taskId: UUID,
                             private val photoId: UUID
) : Callback<ResponseBody> {

    /**
     * The handler gets either the image bytes or an error text, never both.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        when {
            // 404 is tested before Net.check so that a missing photo yields Net.NOT_FOUND_404
            // instead of the generic code message.
            response.code() == 404 -> {
                Log.e(LOG_TAG, "Failure $funName - photo not found (code 404)")
                handler(null, Net.NOT_FOUND_404)
            }
            Net.check(response, funName) -> {
                response.body()?.let {
                    // bytes() reads the whole body into memory and closes it.
                    val bytes = it.bytes()
                    Logs.d(LOG_TAG, "$funName: loaded image, taskId = $taskId, photoId = $photoId, size: ${bytes.size}")
                    handler(bytes, null)
                }
            }
            else -> {
                val error = "Failure $funName - response error: ${response.code()}"
                Log.e(LOG_TAG, error)
                handler(null, error)
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        // Throwable.message can be null. toString then still gives at least the class name.
        handler(null, t.message ?: t.toString())
    }
}
