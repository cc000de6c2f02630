/*
 * Handles the server's answer to a vendor send: null counts as success and fires the callback,
 * ERROR_SYNC_VENDORS retries after 3000 ms, and any other string is ignored.
 */
package com.renvabex.tochki.entities.vendors

import com.renvabex.tochki.util.runDelayed

internal class SendVendorsResultHandler(
    private val onVendorsSent: () -> Unit
) : (String?) -> Unit {

    override fun invoke(result: String?) {
        if (result == null) onVendorsSent()
        else if (result == "ERROR_SYNC_VENDORS") runDelayed(3000L, RetrySendVendorsAction(onVendorsSent))
    }
}
