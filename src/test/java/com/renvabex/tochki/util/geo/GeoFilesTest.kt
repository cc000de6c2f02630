/*
 * Loads geo anomalies and vandal zones from a StandInServer that is shared by the class and shut
 * down once. Each test forces a load, waits until two rows are stored, deletes one row locally,
 * moves the clock on and asks again without forcing. The row count must then stay at one, because
 * an unchanged list is not fetched again. The anomalies test first marks the account paid and
 * signs in; the vandal zones test loads without doing either.
 */
package com.renvabex.tochki.util.geo

import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.ServerAddress
import com.renvabex.tochki.util.geo.optimiser.optimiser2.Anomaly
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.StandInServer

/** Anomalies (control API, If-Modified-Since) and vandal zones (files, version.json) from the stand-in server. */
@RunWith(AppRunner::class)
class GeoFilesTest {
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

    private fun db() = RDatabase.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun anomaliesLoadOnceAndAreNotLoadedAgainBeforeTheyChange() {
        server.markPaid(1L)
        Host.signIn(server, "79001234567")
        // true forces the load; the second call passes false.
        Anomaly.netGetListIfRequired(true)
        assertTrue(Host.runUntil { Anomaly.dbGetNumber() == 2 })
        assertTrue(Anomaly.dbGetVersion()?.lastModifiedOnServer != null)

        // A row lost locally is not fetched again while the server's list is unchanged (304)
        db().transaction { execSQL("DELETE FROM GeoAnomalies WHERE id = 2") }
        // The uptime clock moves 2 h on before the non-forced request.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        Anomaly.netGetListIfRequired(false)
        // runUntil with no condition waits a fixed 2 s, so any reload would land before the count
        // is checked.
        Host.runUntil(2_000)
        assertEquals(1, Anomaly.dbGetNumber())
    }

    @Test
    fun vandalZonesLoadAndTheSameVersionDoesNotReload() {
        VandalZone.Net.getListIfRequired(true)
        assertTrue(Host.runUntil { VandalZone.dbGetNumber() == 2 })
        // The stored version is the one the server publishes.
        assertEquals(3L, VandalZone.dbGetVersion())
        // This lets any work left from the first load finish before the row is deleted.
        Host.runUntil(2_000)

        db().transaction { execSQL("DELETE FROM GeoVandalZones WHERE id = 2") }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20))
        VandalZone.Net.getListIfRequired(false)
        Host.runUntil(2_000)
        assertEquals(1, VandalZone.dbGetNumber())
    }
}
