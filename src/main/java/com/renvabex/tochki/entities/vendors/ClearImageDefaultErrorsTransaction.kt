/*
 * Resets error state in two tables in one pass: vendors lose their default image and sync error,
 * and listed photos are flagged as changed.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

internal class ClearImageDefaultErrorsTransaction(
    private val ids: Ref.ObjectRef<String>,
    private val photoIds: Ref.ObjectRef<String>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        // Each holder's element is pasted into IN (...), so it must already hold a comma-separated
        // list of SQL values.
        database.execSQL("UPDATE Vendors SET imageDefault = NULL, syncError = 0 WHERE id in (${ids.element})")
        database.execSQL("UPDATE VendorsPhotos SET changed = 1, syncError = 0 WHERE photoId in (${photoIds.element})")
    }
}
