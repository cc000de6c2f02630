/*
 * Runs when the server reports per-vendor sync errors. It writes them through a
 * SendVendorsErrorTransaction, saves the send result with the error list and reports
 * ERROR_SYNC_VENDORS to the caller's handler.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.log.Logs

internal class SendVendorsSyncErrorHandler(val vendors: List<RestControl.Vendor>,
                                          val funName: String,
                                          val handler: ((String?) -> Unit)) : ((List<RestControl.SyncError>) -> Unit) {

    override fun invoke(listOfIdsWithErrorMessages: List<RestControl.SyncError>) {
        RDatabase.getInstance(MainApplication.context).transaction(
                SendVendorsErrorTransaction(listOfIdsWithErrorMessages, funName)
        )
        Net.sendVendorsDbSaveResult(funName, vendors, listOfIdsWithErrorMessages)
        Logs.e(Net.LOG_TAG, "Error $funName: ERROR_SYNC_VENDORS")
        // The handler gets this fixed string, not any server message.
        handler("ERROR_SYNC_VENDORS")
    }

} // SendVendorsSyncErrorHandler
