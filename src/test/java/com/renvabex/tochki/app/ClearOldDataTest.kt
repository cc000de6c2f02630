/*
 * Checks MainApplication.clearOldData on five tables that have a time column. Each table gets one
 * row 20 days old and one row 1 day old, and the cut is passed in as 15 days before the start of
 * today, so the 20-day row falls before it and the 1-day row after it. The test then expects the
 * old row gone and the new row kept in every table.
 */
package com.renvabex.tochki.app

import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.ServerAddress
import com.renvabex.tochki.util.RTime
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServer

/** The daily clean-up: track and state rows older than 15 days go, newer ones stay. */
@RunWith(AppRunner::class)
class ClearOldDataTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = Host.startServer()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.shutdown()
            System.clearProperty(ServerAddress.PROPERTY)
        }
    }

    @Test
    fun clearOldDataRemovesRowsOlderThan15Days() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val old = System.currentTimeMillis() - 20 * day
        val new = System.currentTimeMillis() - day
        val tables = listOf("TrackDebug", "TrackSmoothed", "GPSStateHistory", "AppWorkHistory", "NetStatistics")
        val db = RDatabase.getInstance(app)
        // Both rows of all five tables are written in one transaction; only the time column is
        // given.
        db.transaction { tables.forEach { t -> listOf(old, new).forEach { execSQL("INSERT INTO $t (time) VALUES (?)", arrayOf(it)) } } }

        // The server time is not known here, so the cut clearOldData takes from it is given
        assertTrue(app.clearOldData("test", RTime.startOfDay(System.currentTimeMillis()) - 15 * day))
        tables.forEach { t ->
            fun count(time: Long) = db.useSelect("SELECT count(*) FROM $t WHERE time = ?", arrayOf(time.toString())) { it.getInt(0) }
            assertEquals("$t old", 0, count(old))
            assertEquals("$t new", 1, count(new))
        }
    }
}
