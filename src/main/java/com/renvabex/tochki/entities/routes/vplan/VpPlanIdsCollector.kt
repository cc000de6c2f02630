/*
 * Runs a query and joins the first-column id of every row, as an SQLite id string, into a
 * comma-separated string kept in the shared Ref. The Ref is extended, not reset, so text already
 * in it is kept.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID
import kotlin.jvm.internal.Ref

class VpPlanIdsCollector(val sql: String, val selectionArgs: Array<String>, val vpPlansIds: Ref.ObjectRef<String>):
    Function1<SQLiteDatabase, Unit> {
        override fun invoke(db: SQLiteDatabase) {
            // With no rows, the Ref keeps whatever value it had.
            val eventsCursor = db.rawQuery(sql, selectionArgs)
        while (eventsCursor.moveToNext()) {
                val blob = eventsCursor.getBlob(0)
                // A null or wrong-length blob still adds an entry, as the string of UUID(0, 0).
                val vpPlanId = if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else UUID(0L, 0L)
                val idString = vpPlanId.toSQLiteString()
                // comma-separated list, no leading comma
                vpPlansIds.element =
                    if (vpPlansIds.element.isEmpty()) idString else vpPlansIds.element + "," + idString
        }
        eventsCursor.close()
    }
}
