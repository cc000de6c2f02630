package com.renvabex.tochki.net

import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toastErrDebug

/**
 * Reports the result of a test token refresh: logs a new JWT, shows the error otherwise.
 */
internal object TestRequestTokenHandler : StringHandler {
    override fun invoke(error: String?) {
        if (error == null)
            Logs.i(LOG_TAG, "testRequestToken: new JWT received")
        else
            toastErrDebug(LOG_TAG, "testRequestToken: can't update JWT. Error: $error")
    }
}
