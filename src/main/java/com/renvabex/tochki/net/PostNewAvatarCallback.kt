/*
 * Turns the reply to a new-avatar upload into a handler call carrying the avatar id and an error
 * text. A successful body's Base64 id is decoded into a UUID. On an error or a transport failure,
 * an all-zero UUID goes with the message, because the id parameter is non-null.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import com.renvabex.tochki.net.Net.getErrorDescription
import com.renvabex.tochki.util.toUUIDFromBase64
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PostNewAvatarCallback(
    private val funName: String,
    private val handler: (aid: UUID, error: String?) -> Unit
): Callback<Rest.PResponsePostNewAvatar> {
    override fun onResponse(
        call: Call<Rest.PResponsePostNewAvatar>,
        response: Response<Rest.PResponsePostNewAvatar>
    ) {
        if (check(response, funName)) {
            response.body()?.let {
                handler.invoke(it.aidB64.toUUIDFromBase64(), null)
            }
        }
        else {
            // When getErrorDescription yields null, this response produces no handler call.
            getErrorDescription(response)?.let {
                handler.invoke(UUID(0L, 0L), it)
            }
        }
    }

    override fun onFailure(call: Call<Rest.PResponsePostNewAvatar>, t: Throwable) {
        val msg = "Failure ${funName}: ${t.message}"
        Log.e(LOG_TAG, msg)
        handler.invoke(UUID(0L, 0L), msg)
    }
}
