package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

/**
 * Reads task ids and their time shifts for a visit plan interval into a list of task times.
 */

class VPTaskTimeReader(
    private val sql : String,
    private val selectionArgs : Array<String>,
    private val vpTaskList : MutableList<VPTasksTimes>,
    private val plan : VisitPlanInterval
) : (SQLiteDatabase) -> Unit {

    /**
     * Rows are appended, so entries already in vpTaskList are kept and running this again adds
     * duplicates.
     */
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).apply {
            while (moveToNext()){
                // A null or non-16-byte id becomes UUID(0,0); column 1 is a shift added to
                // plan.since, e.g. 100 + 30 = 130.
                vpTaskList.add(
                    VPTasksTimes(
                        plan,
                        getBlob(0)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0)}?: UUID(0,0),
                        plan.since + getLong(1)
                    )
                )
            }
            close()
        }
    }
}
