/*
 * Checks a Sardine WebDAV response and returns no value. Successful responses and 401 responses go
 * to the optional onResult callback with a null message, while any other failure throws
 * SardineException with the URL, code and reason.
 */
package com.renvabex.tochki.util.webdav

import com.thegrizzlylabs.sardineandroid.impl.SardineException
import com.thegrizzlylabs.sardineandroid.impl.handler.ValidatingResponseHandler
import okhttp3.Response

class MyResponseHandler(private val onResult: ((Int, String?) -> Unit)? = null) : ValidatingResponseHandler<Unit>() {
    override fun handleResponse(response: Response): Unit? {
        myValidateResponse(response)
        return null
    }

    private fun myValidateResponse(response: Response) {
        if (!response.isSuccessful) {
            // With no onResult set, a 401 is neither reported nor thrown, so the call simply
            // returns.
            if (response.code == 401) {
                onResult?.invoke(response.code, null)
            } else {
                val message = "Error contacting ${response.request.url}"
                throw SardineException(message, response.code, response.message)
            }

        } else {
            onResult?.invoke(response.code, null)
        }
    }
}
