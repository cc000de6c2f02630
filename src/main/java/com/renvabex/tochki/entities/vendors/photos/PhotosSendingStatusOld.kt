/*
 * Tracks photo ids locked against resending, each as a database row whose expiry is on the
 * elapsed-realtime clock, set 15 minutes ahead by lock. getLockedIds first purges rows whose
 * expiry lies outside 15 minutes either side of now, then returns the ids whose expiry is still
 * ahead. unlock deletes a row early and size counts the rows.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.os.SystemClock
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID
import kotlin.math.max

@Deprecated("Now used PhotoSendQueue.")
object PhotosSendingStatusOld {
    private const val LOG_TAG = "PhotosSendingStatus"
    private const val TABLE_NAME = "PhotosSendingStatus"
    /**
     * 15 minutes in milliseconds (900,000), used both as the lock length and as the purge margin.
     */
    private const val WAIT_SEND_PHOTO_TIME = 1000 * 60 * 15

    private fun tryClearOld() {
        val curRealTime = SystemClock.elapsedRealtime()
        // Clamped at zero so the lower bound is never negative shortly after boot; rows more than
        // 15 minutes past expiry, or expiring further ahead than any new lock could, are purged.
        val minRealTime = max(curRealTime - WAIT_SEND_PHOTO_TIME, 0L)
        val maxRealTime = curRealTime + WAIT_SEND_PHOTO_TIME
        val haveOld = RDatabase.getInstance(MainApplication.context).useSelect<Boolean>("""
                SELECT id from $TABLE_NAME WHERE sysClockRealTime < $minRealTime OR sysClockRealTime > $maxRealTime
            """.trimIndent()) { true }
        if (haveOld != null && haveOld) {
            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("DELETE FROM $TABLE_NAME WHERE sysClockRealTime < $minRealTime OR sysClockRealTime > $maxRealTime")
            }
        }
    }

    fun getLockedIds(): List<UUID> {
        tryClearOld()
        val curRealTime = SystemClock.elapsedRealtime()
        val ids: MutableList<UUID> = ArrayList()
        RDatabase.getInstance(MainApplication.context).use {
            // Strictly after now, so expired rows that the purge kept are still left out.
            val cursor = rawQuery("SELECT id from $TABLE_NAME WHERE sysClockRealTime > $curRealTime", null)
            while (cursor.moveToNext()) {
                val b: ByteArray? = cursor.getBlob(0)
                // A missing blob or one that is not 16 bytes is still added, as UUID(0, 0).
                val id: UUID = if (b != null && b.size == 16) {
                    UUIDx.fromBytes(b)
                } else {
                    UUID(0, 0)
                }
                ids.add(id)
            }
            cursor.close()
        }
        return ids
    }

    fun lock(id: UUID) {
        val curRealTime = SystemClock.elapsedRealtime()
        // Locking at elapsed time 1,000,000 stores an expiry of 1,900,000.
        val lockTime = curRealTime + WAIT_SEND_PHOTO_TIME
        val timeStr = RTime.exact.dtz
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("""
        INSERT OR REPLACE INTO $TABLE_NAME (id, type, sysClockRealTime, timeStr) VALUES (${id.toSQLiteString()}, 0, ${lockTime}, '${timeStr}')
    """.trimIndent())
        }
        Logs.i(LOG_TAG, "Locked photo id = $id")
    }

    fun unlock(id: UUID) {
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("""
        DELETE FROM $TABLE_NAME WHERE id = ${id.toSQLiteString()}
    """.trimIndent())
        }
        Logs.i(LOG_TAG, "Unlocked photo id = $id")
    }

    fun size(): Int {
        // Counts every row, including expired ones not yet purged.
        return RDatabase.getInstance(MainApplication.context).useSelectDef<Int>(0, """
        SELECT count(*) FROM $TABLE_NAME
    """.trimIndent()) { it.getInt(0) }
    }
}
