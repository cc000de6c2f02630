/*
 * Fetches the anomaly list and passes it to the handler together with the reply's Last-Modified
 * header value. Net.check gets Net.SKIP_NO_CONTENT and HTTP_NOT_MODIFIED as extra arguments. A 304
 * reply is only logged, so the handler hears nothing, and any other rejected code gives a null
 * list, a null date and a message.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.util.log.Logs
import java.net.HttpURLConnection.HTTP_NOT_MODIFIED
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAnomaliesCallback(private val funName: String, private val handler: (anomalies: List<RestControl.AnomalyJson>?, lastModified: String?, errStr: String?) -> Unit) : Callback<List<RestControl.AnomalyJson>> {
    override fun onResponse(call: Call<List<RestControl.AnomalyJson>>, response: Response<List<RestControl.AnomalyJson>>) {
        if (Net.check(response, funName, Net.SKIP_NO_CONTENT, HTTP_NOT_MODIFIED)) {
            // A null body calls no handler, even though the check passed.
            response.body()?.let {
                // Last-Modified is null if the header is absent.
                handler(it, response.headers().get("Last-Modified"), null)
            }
        } else {
            // A 304 reply means the server reports the data as unchanged, and this path
            // deliberately reports nothing to the handler.
            if (response.code() == HTTP_NOT_MODIFIED)
                Logs.i(Net.LOG_TAG, "$funName - HTTP_NOT_MODIFIED")
            else {
                val errStr = "$funName result code=${response.code()}"
                Log.d(Net.LOG_TAG, errStr)
                handler(null, null, errStr)
            }
        }
    }
    override fun onFailure(call: Call<List<RestControl.AnomalyJson>>, t: Throwable) {
        Log.e(Net.LOG_TAG, "Failure $funName: ${t.message}")
        handler(null, null, t.message)
    }
}
