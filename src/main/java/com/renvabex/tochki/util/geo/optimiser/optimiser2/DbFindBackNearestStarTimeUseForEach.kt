/*
 * Runs the caller's query and writes its result into the shared reference, which the caller reads
 * after this returns.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.TimeX
import kotlin.jvm.internal.Ref

private class DbFindBackNearestStarTimeUseForEach(
    private val sql: String,
    private val selectionArgs: Array<String>?,
    private val time: Ref.ObjectRef<TimeX>
) :
    (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        val cursor = db.rawQuery(sql, selectionArgs)
        // Результат берётся из последней строки курсора
        while (cursor.moveToNext()) {
            // Each row overwrites the previous value, so zero rows leave the reference unchanged;
            // columns 5000 and 1200 give 3800.
            time.element =
                    with(TimeX) { (cursor.getLong(0) - cursor.getLong(1)).asTimeX }
        }
        cursor.close()
    }
}
