/*
 * Receives the outcome of a JWT refresh, where a null error means a new token arrived. Both
 * outcomes are logged, and a failure is also sent to toastErrDebug. The wrapped handler runs only
 * when retry is true.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.util.toastErrDebug

class OnUnauthorizedHandler(private val funName: String,
                            private val retry: Boolean,
                            private val handler: (String?) -> Unit) : (String?) -> Unit {
    override fun invoke(error: String?) {
        if(error == null) {
            Log.d(LOG_TAG, "$funName: new JWT received")
            if (retry)
                handler(null)
        } else {
            val e = "$funName can't update JWT. Error: $error"
            toastErrDebug(LOG_TAG, e)
            if (retry)
                handler(e)
        }
    }
}
