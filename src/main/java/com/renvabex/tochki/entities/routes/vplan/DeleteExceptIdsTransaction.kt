package com.renvabex.tochki.entities.routes.vplan

import android.database.sqlite.SQLiteDatabase

/**
 * Clean up DB by wiping out visitplans with identifiers from the list.
 * Related tasks will be deleted also.
 */
internal class DeleteExceptIdsTransaction(
    private val sqlIdsList: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // sqlIdsList goes into both statements verbatim, so it must already be a comma-separated
        // list of id literals.
        db.execSQL("DELETE FROM VisitPlan WHERE id IN ($sqlIdsList)")
        db.execSQL("DELETE FROM TasksOfVisitPlan WHERE planId IN ($sqlIdsList)")
    }
}
