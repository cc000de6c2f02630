/*
 * Downloads the classifiers, saves them through saveClassifiers on the RDatabase instance, and
 * then tells the handler. A null error text means success, and any other value is the HTTP result
 * or the transport message.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveClassifiers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetClassifiersCallback(private val funName: String, private val handler: (errStr: String?) -> Unit) : Callback<RestControl.Classifiers?> {
    override fun onResponse(call: Call<RestControl.Classifiers?>, response: Response<RestControl.Classifiers?>) {
        if (Net.check(response, funName)) {
            response.body()?.let { classifiers ->
                RDatabase.getInstance(MainApplication.context).saveClassifiers(classifiers)
                // Called only after saveClassifiers returns, and a null body skips both the save
                // and the handler.
                handler(null)
            }
        } else {
            val errStr = "$funName result code=${response.code()}"
            Log.d(Net.LOG_TAG, errStr)
            handler(errStr)
        }
    }
    override fun onFailure(call: Call<RestControl.Classifiers?>, t: Throwable) {
        Log.e(Net.LOG_TAG, "Failure $funName: ${t.message}")
        handler(t.message ?: t.toString())
    }
}
