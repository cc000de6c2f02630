/*
 * A function object that deletes every row of VendorsDistance in the database it is given.
 */
package com.renvabex.tochki.entities.vendors

import android.database.sqlite.SQLiteDatabase

object ClearDistancesTransaction : (SQLiteDatabase) -> Unit {
    override fun invoke(transaction: SQLiteDatabase) {
        transaction.execSQL("DELETE FROM VendorsDistance")
    }
}
