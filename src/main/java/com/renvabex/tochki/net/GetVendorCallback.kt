/*
 * Saves one detailed vendor, together with its photo list, into the app database and then hands
 * the vendor to the handler. On failure the handler gets null data and an error text.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveVendorNew
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.RestControl.VendorDetailed
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The vendor and its photo list are stored before the handler gets the vendor.
 */
class GetVendorCallback(private val funName: String,
                        private val handler: (data: VendorDetailed?, error: String?) -> Unit) : Callback<VendorDetailed> {

    override fun onResponse(call: Call<VendorDetailed>, response: Response<VendorDetailed>) {
        // The database write comes before the handler, so the handler can rely on the stored
        // vendor.
        if (Net.check(response, funName)) {
            response.body()?.let { vendor ->
                RDatabase.getInstance(MainApplication.context).saveVendorNew(vendor)
                handler(vendor, null)
            }
        } else {
            // For example, code 404 yields "<funName> result code=404".
            val error = "$funName result code=${response.code()}"
            Log.d(LOG_TAG, error)
            handler(null, error)
        }
    }

    override fun onFailure(call: Call<VendorDetailed>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        // The message falls back to toString when it is null. Exactly one of the handler's two
        // arguments is non-null.
        handler(null, t.message ?: t.toString())
    }
}
