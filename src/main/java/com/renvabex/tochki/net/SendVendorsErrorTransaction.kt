/*
 * Stores vendor sync errors in the Vendors table. It first builds one combined message from all
 * errors and then updates each listed vendor with its own code and that shared message. An empty
 * list leaves msgError empty and updates no rows.
 */
package com.renvabex.tochki.net

import android.database.sqlite.SQLiteDatabase

import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.max
import com.renvabex.tochki.util.toUUIDFromBase64

internal class SendVendorsErrorTransaction(val listOfIdsWithErrorMessages: List<RestControl.SyncError>,
                                          private val funName: String) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        // Only the first entry gets the timestamp prefix. For codes 5 and 7 the text becomes
        // "<time> (5) a" followed by a new line and "(7) b".
        var msgError = ""
        listOfIdsWithErrorMessages.forEach {
            val errMsg = "(${it.code}) ${it.msgError().max(512)}"
            // The empty string marks the first pass, because every errMsg starts with "(" and is
            // never empty.
            if (msgError == "")
                msgError = "${with(RTime) { RTime.exact.dtz }} $errMsg"
            else
                msgError += "\n$errMsg"
        }
        val sql = "UPDATE Vendors SET syncError = ?, msgError = ? WHERE id = ?"
        db.compileStatement(sql).use { stntErrorExec ->
        listOfIdsWithErrorMessages.forEach {
            val vendorId = it.id.toUUIDFromBase64()
            stntErrorExec.bindLong(1, it.code.toLong())
            // Every vendor row gets the same combined message, not just its own error.
            stntErrorExec.bindString(2, msgError)
            stntErrorExec.bindUUID(3, vendorId)
            stntErrorExec.executeUpdateDelete()
            Logs.e(Net.LOG_TAG, "Error $funName: vendorId: $vendorId, code: ${it.code}, message: ${it.messages?.firstOrNull()}")
        }
        }
    }

}        // SendVendorsErrorTransaction
