/*
 * Saves the event types from a successful answer into the app database, then tells the handler
 * null. Otherwise it passes an error text.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveEventTypes
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The received list replaces the stored event types; the handler gets null on success.
 */
class GetEventTypesCallback(private val funName: String, private val handler: (errStr: String?) -> Unit) : Callback<List<RestControl.EventType>> {
    override fun onResponse(call: Call<List<RestControl.EventType>>, response: Response<List<RestControl.EventType>>) {
        // The database write happens before handler(null), so the handler can read the new types.
        if (Net.check(response, funName)) {
            response.body()?.let { list ->
                RDatabase.getInstance(MainApplication.context).saveEventTypes(list, true)
                handler(null)
            }
        } else {
            // For example, code 500 yields "<funName> result code=500".
            val errStr = "$funName result code=${response.code()}"
            Log.d(Net.LOG_TAG, errStr)
            handler(errStr)
        }
    }
    override fun onFailure(call: Call<List<RestControl.EventType>>, t: Throwable) {
        Log.e(Net.LOG_TAG, "Failure $funName: ${t.message}")
        // The message falls back to toString when it is null, so the handler never gets null for a
        // failure.
        handler(t.message ?: t.toString())
    }
}
