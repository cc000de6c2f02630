/*
 * Reads task rows in one pass, adding a TaskVPData to the caller's list and appending that row's
 * vpTaskId to the comma-separated string in the shared Ref. Every row adds one id, so a vpTaskId
 * shared by two rows appears twice. vpTaskTime is left null here; VpTaskTimeUpdater writes back
 * only entries where it was later set.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID
import kotlin.jvm.internal.Ref

class VpTaskIdsCollector(val sql: String, val selectionArgs: Array<String>, val list: MutableList<TaskVPData>,
                         val vpTaskIdsForSearchPlans: Ref.ObjectRef<String>): Function1<SQLiteDatabase, Unit> {
    override fun invoke(db: SQLiteDatabase) {
        val eventsCursor = db.rawQuery(sql, selectionArgs)
        while (eventsCursor.moveToNext()) {
            //eventId:BLOB, time:INTEGER, vpTaskId:BLOB, vpTaskTime:INTEGER, eventTime:INTEGER
            val vpTaskIdBlob = eventsCursor.getBlob(2)
            // A null or wrong-length blob becomes UUID(0, 0), and that id is still added to the
            // string.
            val vpTaskId =
                if (vpTaskIdBlob != null && vpTaskIdBlob.size == 16) UUIDx.fromBytes(vpTaskIdBlob) else UUID(0L, 0L)
            val idString = vpTaskId.toSQLiteString()
            // comma-separated list, no leading comma
            vpTaskIdsForSearchPlans.element =
                if (vpTaskIdsForSearchPlans.element.isEmpty()) idString
                else vpTaskIdsForSearchPlans.element + "," + idString
            // The event id follows the same 16-byte rule as the task id.
            val eventIdBlob = eventsCursor.getBlob(0)
            val eventId =
                if (eventIdBlob != null && eventIdBlob.size == 16) UUIDx.fromBytes(eventIdBlob) else UUID(0L, 0L)
            // Column 3 is stored as debugVpTaskTime, not vpTaskTime. isNull is checked so a NULL
            // eventTime stays null instead of depending on what getLong returns for NULL.
            list.add(
                TaskVPData(
                    eventId,
                    eventsCursor.getLong(1).asTimeX,
                    vpTaskId,
                    debugVpTaskTime = eventsCursor.getLong(3).asTimeX,
                    eventTime = if (eventsCursor.isNull(4)) null else eventsCursor.getLong(4).asTimeX
                )
            )
        }
        eventsCursor.close()
    }

}
