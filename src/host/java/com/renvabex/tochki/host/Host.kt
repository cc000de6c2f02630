package com.renvabex.tochki.host

import android.os.Looper
import com.renvabex.tochki.net.ServerAddress
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import java.io.File
import java.time.Duration

/** What the app's start and its tests share: the stand-in server and a running main looper. */
object Host {
    /**
     * Starts the stand-in server (stubs/server) on a free loopback port and points the app at it through
     * the address setting. Call it before the app is created (a @BeforeClass, or before Robolectric starts).
     */
    fun startServer(seed: File = File("stubs/server/seed.json")): StandInServer =
        StandInServer(seed).start(0).also { System.setProperty(ServerAddress.PROPERTY, it.url) }

    /**
     * Lets the main looper run, its clock following the real one, so that posted and delayed tasks and
     * the answers of the network threads are handled, until [done] holds or [timeoutMs] passes.
     */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
