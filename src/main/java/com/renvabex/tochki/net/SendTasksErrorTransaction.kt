/*
 * Writes server-reported sync errors into the Tasks table as a function that is run with an open
 * SQLiteDatabase.
 */
package com.renvabex.tochki.net

import android.database.sqlite.SQLiteDatabase

import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toUUIDFromBase64

internal class SendTasksErrorTransaction (private val listOfIdsWithErrorMessages: List<RestControl.SyncError>,
                                         private val funName: String,
                                         private val requestId: String) : ((SQLiteDatabase) -> Unit) {
    override fun invoke(db: SQLiteDatabase) {
        val sql = "UPDATE Tasks SET syncError = ? WHERE id = ?"
        // One compiled statement is reused for every error by rebinding both parameters, and use
        // closes it even if an update throws.
        db.compileStatement(sql).use { stntErrorExec ->
            listOfIdsWithErrorMessages.forEach {
                // Ids arrive Base64-encoded and are turned into a UUID before binding.
                val taskId = it.id.toUUIDFromBase64()
                // Only the numeric code is stored; the first message is just logged.
                stntErrorExec.bindLong(1, it.code.toLong())
                stntErrorExec.bindUUID(2, taskId)
                stntErrorExec.executeUpdateDelete()
                Logs.e(Net.LOG_TAG, "Error $funName: $requestId taskId: $taskId, code: ${it.code}, message: ${it.messages?.firstOrNull()}")
            }
        }
    }

}
