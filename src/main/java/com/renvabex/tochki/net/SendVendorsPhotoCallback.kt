/*
 * Retrofit callback for a vendor photo upload that reduces the reply to one handler call. A
 * success hands over the first entry's decoded id with a null error. A failure hands over a null
 * id with error text taken from the reply body, the HTTP code or the exception.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.Net.check
import com.renvabex.tochki.net.Net.getErrorDescription
import com.renvabex.tochki.net.RestControl.PResponsePostEventPhoto
import com.renvabex.tochki.util.toUUIDFromBase64
import com.renvabex.tochki.util.toastErrDebug
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reports the id the server gave the uploaded vendor photo, or the error text.
 */
internal class SendVendorsPhotoCallback(
    private val funName: String,
    private val handler: (aid: UUID?, error: String?) -> Unit
): Callback<List<PResponsePostEventPhoto>> {
    override fun onResponse(call: Call<List<PResponsePostEventPhoto>>, response: Response<List<PResponsePostEventPhoto>>) {
        if (check(response, funName, 401, Net.SKIP_NO_CONTENT)) {
            response.body()?.let {
                // A null body or an empty list calls no handler at all.
                if (it.isNotEmpty()) {
                    handler.invoke(it[0].aidB64.toUUIDFromBase64(), null)
                }
            }
        }
        else {
            // The server's own error description is used when one can be read, otherwise the bare
            // code, e.g. "Error HTTP 500".
            getErrorDescription(response)?.let {
                handler.invoke(null, it)
            } ?: run {
                handler.invoke(null, "Error HTTP ${response.code()}")
            }
        }
    }

    override fun onFailure(call: Call<List<PResponsePostEventPhoto>>, t: Throwable) {
        toastErrDebug(LOG_TAG, "Failure $funName: ${t.message}")
        // An exception without a message falls back to its toString, so the error text here is
        // never null.
        handler.invoke(null, t.message ?: t.toString())
    }
}
