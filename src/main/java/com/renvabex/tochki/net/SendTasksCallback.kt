/*
 * Handles the server's reply to a task upload and reports the outcome through handler: null on the
 * plain success path, an error message otherwise. A checked response with a body goes to
 * Net.handleSyncErrors with a SendTasksSyncErrorHandler that records per-task errors. A response
 * with no body saves the result through Net.sendTasksDbSaveResult with no error list. A 401 is
 * routed to Net.onUnauthorized.
 */
package com.renvabex.tochki.net

import android.util.Log

import com.renvabex.tochki.util.toastErrDebug

import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendTasksCallback(
        val funName: String,
        private val tasks: List<RestControl.Task>,
        val handler: ((String?) -> Unit),
        val requestId: String) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Cleared on both response and failure, so the wait timer is reset however the call ends.
        Net.mTimeOfWaitSendTasksResponse = 0
        if (Net.check(response, funName, HTTP_UNAUTHORIZED, Net.SKIP_NO_CONTENT)) {
            Log.d(Net.LOG_TAG, "${funName}: response code = ${response.code()}")
            if (response.body() != null) {
                Net.handleSyncErrors(response.body()!!.string(), SendTasksSyncErrorHandler(tasks, funName, requestId, handler))
            } else {
                Net.sendTasksDbSaveResult(funName, requestId, tasks, null)
                handler(null)
            }
        } else if (response.code() == HTTP_UNAUTHORIZED) {
            // A 401 goes to the unauthorized path, which receives the same handler.
            Net.onUnauthorized(funName, false, handler = handler)
        } else {
            handler("${funName}: response code = ${response.code()}")
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Net.mTimeOfWaitSendTasksResponse = 0
        // Only the request id and task count are logged, not the tasks.
        toastErrDebug(Net.LOG_TAG, "Failure $funName: $requestId (size = ${tasks.size}) ${t.message}")
        handler(t.message ?: t.toString())
    }
}
