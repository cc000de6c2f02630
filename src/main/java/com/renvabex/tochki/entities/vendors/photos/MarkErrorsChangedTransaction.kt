/*
 * Marks VendorsPhotos rows with a nonzero syncError as changed.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase

internal class MarkErrorsChangedTransaction(private val andPeriod: String): Function1<SQLiteDatabase,Unit> {
    override fun invoke(db: SQLiteDatabase) {
        // andPeriod is pasted after the condition as raw SQL, so it has to extend the WHERE
        // clause, such as an AND term.
        db.execSQL(
            "UPDATE VendorsPhotos SET changed = 1 WHERE syncError <> 0 $andPeriod"
        )
    }
}
