/*
 * Handles the vendor list download, keeps the profile-locked flag in step with the response and
 * stores the vendors locally. When Net.check accepts the response (given 406 and
 * Net.SKIP_NO_CONTENT), a null body becomes an empty list, the profile is marked unlocked, and the
 * list is saved with saveVendorsNew(…, true). The handler then runs and Net.getClassifiers starts
 * with an empty callback. A 406 marks the profile locked and reports an error; other codes and
 * transport failures pass an error string.
 */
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
                      private val handler: (data: List<VendorLazy>?, error: String?) -> Unit) : Callback<List<VendorLazy>> {

    override fun onResponse(call: Call<List<VendorLazy>>, response: Response<List<VendorLazy>>) {
        when {
            Net.check(response, funName, 406, Net.SKIP_NO_CONTENT) -> {
                val vendorList = response.body() ?: ArrayList()
                Net.setProfileLocked(false)
                RDatabase.getInstance(MainApplication.context).saveVendorsNew(vendorList, true)
                handler(vendorList, null)
                Net.getClassifiers{}
            }
            response.code() == 406 -> {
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

    override fun onFailure(call: Call<List<VendorLazy>>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler(null, t.message ?: t.toString())
    }
}
