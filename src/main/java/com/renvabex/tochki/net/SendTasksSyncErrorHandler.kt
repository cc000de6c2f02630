/*
 * Runs when the server reports per-task sync errors. It stores the error codes through a
 * SendTasksErrorTransaction and saves the send result with the error list. It then reports the
 * fixed string ERROR_SYNC to the caller's handler.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.log.Logs

internal class SendTasksSyncErrorHandler(val tasks: List<RestControl.Task>,
                                        val funName: String,
                                        val requestId: String,
                                        val handler: ((String?) -> Unit)) : ((List<RestControl.SyncError>) -> Unit) {
    override fun invoke(listOfIdsWithErrorMessages: List<RestControl.SyncError>) {
        RDatabase.getInstance(MainApplication.context).transaction(
                SendTasksErrorTransaction(listOfIdsWithErrorMessages, funName, requestId)
        )
        // The error list is passed on as well, so the saved result can tell failed tasks apart.
        Net.sendTasksDbSaveResult(funName, requestId, tasks, listOfIdsWithErrorMessages)
        Logs.e(Net.LOG_TAG, "Error $funName: $requestId ERROR_SYNC")
        handler("ERROR_SYNC")
    }
}
