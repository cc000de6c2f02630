/*
 * Writes a map of vendor id to distance into VendorsDistance, reusing one compiled statement for
 * every entry.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase
import com.renvabex.tochki.util.bindUUID
import java.util.UUID

internal class InsertDistancesTransaction(
    private val distances: Map<UUID, Long>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        // When a row conflicts with an existing one, INSERT OR REPLACE replaces it instead of
        // failing.
        val sql = "INSERT OR REPLACE INTO VendorsDistance (vendorId, distance) VALUES (?, ?)"
        // use closes the statement even if an insert throws; both bindings are overwritten on each
        // pass.
        database.compileStatement(sql).use { statement ->
            distances.forEach { (id, distance) ->
                statement.bindUUID(1, id)
                statement.bindLong(2, distance)
                statement.executeInsert()
            }
        }
    }
}
