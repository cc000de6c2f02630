package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveVendorsNew
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.RestControl.VendorLazy
import com.renvabex.tochki.util.log.Logs
import java.util.ArrayList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VendorsCallback(private val funName: String,
                      private val handler: (data: List<VendorLazy>?, error: String?) -> Unit) : Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        when {
            // This branch is tested first, so the locked-profile branch runs only for a 406 that
            // Net.check rejects.
            Net.check(response, funName, 406,2) -> {
                @Suppress("UNCHECKED_CAST")
                val vendorList = (response.body() as List<VendorLazy>?) ?: ArrayList()
                Net.setProfileLocked(false)
                // Vendors are stored before the handler runs, and classifiers are requested only
                // after a successful load.
                saveVendorsNew(RDatabase.getInstance(MainApplication.context), vendorList, true)
                handler(vendorList, null)
                Net.getClassifiers{}
            }
            response.code() == 406 -> {
                // This lock flag is cleared again by the next successful vendor load.
                Net.setProfileLocked(true)
                val error = "$funName result code=${response.code()} - user profile is locked"
                Logs.e(LOG_TAG, error)
                handler(null, error)
            }
            else -> {
                val error = "$funName result code=${response.code()}"
                Log.d(LOG_TAG, error)
                handler(null, error)
            }
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler(null, t.message)
    }
}
