/*
 * Stores vendor distances by passing InsertDistancesTransaction to the transaction helper of the
 * app database; it suspends until that finishes.
 */
package com.renvabex.tochki.entities.vendors

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import java.util.UUID

internal suspend fun storeDistances(distances: Map<UUID, Long>) {
    val db = RDatabase.getInstance(MainApplication.context)
    db.transaction(InsertDistancesTransaction(distances))
}
