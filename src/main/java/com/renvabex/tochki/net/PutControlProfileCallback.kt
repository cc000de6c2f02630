/*
 * Delivers the profile returned by a profile update, or an error text, to a handler. After check
 * approves the response, a non-null body is passed with a null error. Otherwise a null profile is
 * sent with a message holding the HTTP code, or on transport failure the throwable's message or
 * description.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import com.renvabex.tochki.net.RestControl.PResponsePutProfile
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PutControlProfileCallback(
    private val funName: String,
    private val handler: (profile: PResponsePutProfile?, error: String?) -> Unit
): Callback<PResponsePutProfile> {
    override fun onResponse(
        call: Call<PResponsePutProfile>,
        response: Response<PResponsePutProfile>
    ) {
        if (check(response, funName)) {
            // On an approved response, a null body produces no handler call.
            response.body()?.let {
                handler.invoke(it, null)
            }
        }
        else {
            val msg = "$funName result code=${response.code()}"
            Log.d(LOG_TAG, msg)
            handler.invoke(null, msg)
        }
    }

    override fun onFailure(call: Call<PResponsePutProfile>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler.invoke(null, t.message ?: t.toString())
    }
}
