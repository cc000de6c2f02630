/*
 * Reports a time journal upload to handler: null only when Net.check passes and the response is
 * successful, otherwise the status code as text or the failure message.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.util.log.Logs

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendTimeJournalCallback(       private val funName: String,      private val handler: ((String?) -> Unit)) : Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        if (Net.check(response, funName)) {
            // Passing Net.check is not taken as success on its own: a code outside 200..299 is
            // still reported, the same way as a failed check.
            if (response.isSuccessful)
                handler(null)
            else {
                Logs.e(Net.LOG_TAG, "$funName - response code is ${response.code()}")
                handler("${response.code()}")
            }
        } else {
            Logs.e(Net.LOG_TAG, "$funName - response code is ${response.code()}")
            handler("${response.code()}")
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        Logs.e(Net.LOG_TAG, "Failure $funName: ${t.message}")
        // Falls back to toString when the throwable has no message.
        handler(t.message ?: t.toString())
    }
}
