/*
 * Writes each entry's vpTaskTime to the Tasks row with the same id, reusing one compiled UPDATE
 * statement for the whole list.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.bindTimeX
import com.renvabex.tochki.util.bindUUID

internal class VpTaskTimeUpdater(val list: List<TaskVPData>): Function1<SQLiteDatabase, Unit> {
    override fun invoke(db: SQLiteDatabase) {
        //UPDATE Tasks SET vpTaskTime = ? WHERE id = ?
        val statement = db.compileStatement("UPDATE Tasks SET vpTaskTime = ? WHERE id = ?")
        try {
        // Both parameters are bound again on every pass, so values from an earlier entry never
        // carry over.
        list.forEach {
            // Entries whose vpTaskTime is null are skipped, and their stored value is left
            // unchanged.
            it.vpTaskTime?.also {vpTaskTime->
                statement.bindTimeX(1, vpTaskTime)
                statement.bindUUID(2, it.id)
                statement.executeUpdateDelete()
            }
        }
        } finally {
            // The statement is closed even if an update throws partway through the list.
            statement.close()
        }
    }
}
