/*
 * Runs the query and appends the UUID held in column 0 of each row to the caller's list, in cursor
 * order, without clearing the list first.
 */
package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.UUIDx
import java.util.UUID

class IdReader(
    private val sql: String,
    private val selectionArgs: Array<String>,
    private val list: MutableList<UUID>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.rawQuery(sql, selectionArgs).let { cur ->
            while (cur.moveToNext()) {
                val uuid: UUID = cur.getBlob(0)?.let {
                    // Blobs that are null or not 16 bytes long become UUID(0, 0).
                    if (it.size == 16) UUIDx.fromBytes(it) else UUID(0, 0)
                } ?: UUID(0, 0)
                list.add(uuid)
            }
            cur.close()
        }
    }
}
