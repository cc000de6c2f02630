/*
 * Reads classification rows from a query into the caller's list, tagging each value with the type
 * given at construction.
 */
package com.renvabex.tochki.entities.vendors.classifiers

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

class ClassificationRows(
    private val sql: String,
    private val selectionArgs: Array<String>?,
    private val list: MutableList<ClassificationValue>,
    private val type: ClassificationType
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).apply {
            while (moveToNext()) {
                // Column 0 must hold the id and column 1 the name. Rows are appended in query
                // order, so the SQL's ORDER BY sets the list order.
                val valueIDBytes = getBlob(0)
                // A missing or non-16-byte id keeps the row with a zero UUID, and a null name
                // becomes empty.
                val valueID = if (valueIDBytes == null || valueIDBytes.size != 16) UUID(0, 0) else
                    UUIDx.fromBytes(valueIDBytes)
                val name = getString(1) ?: ""
                list.add(ClassificationValue(type, name, valueID))
            }
            close()
        }
    }
}
