/*
 * Saves the task types from a successful answer into the app database, then calls the handler with
 * null. An error text is passed otherwise.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveTaskTypes
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The received list replaces the stored task types; the handler gets null on success.
 */
class GetTaskTypesCallback(private val funName: String, private val handler: (errStr: String?) -> Unit) : Callback<List<RestControl.TaskType>> {
    override fun onResponse(call: Call<List<RestControl.TaskType>>, response: Response<List<RestControl.TaskType>>) {
        // The save runs before handler(null), so the handler can read the stored types.
        if (Net.check(response, funName)) {
            response.body()?.let { list ->
                RDatabase.getInstance(MainApplication.context).saveTaskTypes(list, true)
                handler(null)
            }
        } else {
            // For example, code 503 gives "<funName> result code=503".
            val errStr = "$funName result code=${response.code()}"
            Log.d(Net.LOG_TAG, errStr)
            handler(errStr)
        }
    }
    override fun onFailure(call: Call<List<RestControl.TaskType>>, t: Throwable) {
        Log.e(Net.LOG_TAG, "Failure $funName: ${t.message}")
        // The message falls back to toString when it is null, so failures always reach the handler
        // as non-null text.
        handler(t.message ?: t.toString())
    }
}
