package com.renvabex.tochki.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shortcut to surely open a database within a function, then automatically close it upon return.
 *
 * Although only one instance of [SQLiteDatabase] is associated with an instance of [SQLiteOpenHelper],
 * that helper instance may be used from multiple asynchronous threads of execution.
 *
 * Ensures that the database always gets closed, including when an exception is thrown inside closure.
 */
abstract class ManagedSQLiteOpenHelper
    (context: Context,
     name: String?,
     factory: SQLiteDatabase.CursorFactory? = null,
     version: Int = 1) :
        SQLiteOpenHelper(context, name, factory, version) {

    // Count of use calls in progress across all threads: the database opens when it rises from 0
    // to 1 and closes when it falls back to 0.
    private val counter = AtomicInteger()
    private var db: SQLiteDatabase? = null

    /**
     * Executes [f] within context of the database.
     *
     * @return the return value of [f].
     */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        }
        finally {
            // Runs even if f throws, so the count always drops back.
            closeDatabase()
        }
    }

    // Open and close share one lock, so a close cannot interleave with another thread's reopen.
    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (counter.incrementAndGet() == 1) {
            // Opening new database
            db = writableDatabase
        }
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (counter.decrementAndGet() == 0) {
            db?.close()
        }
    }
}
