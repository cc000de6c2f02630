/*
 * Clears syncError and sets changed on the photos listed in ids; ids.element is read only when the
 * function is invoked, so the caller may set it after construction.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

internal class SetChangedFlagIdsTransaction(private val ids: Ref.ObjectRef<String>): Function1<SQLiteDatabase,Unit> {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL("UPDATE VendorsPhotos SET syncError = 0, changed = 1 WHERE photoId IN (${ids.element})")
    }
}
