package com.renvabex.tochki.app

import android.app.Application
import android.content.Context
import android.view.View
import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.entities.user.registration.UserRegistrationActivity
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/** The app's start (MainApplication, MainActivity) against the stand-in server. */
@RunWith(AppRunner::class)
class AppStartTest {
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() {
            // Firebase sessions bind their service when an activity starts; a null binder would crash the app
            System.setProperty("robolectric.bindRealServices", "true")
            server = Host.startServer()
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            server.shutdown()
            System.clearProperty("robolectric.bindRealServices")
        }
    }

    @After
    fun leaveSafeMode() {
        // A phone's next process starts with it off; here the class outlives the test
        MainApplication::class.java.getDeclaredField("isSafeMode").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun firstRunOpensRegistration() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UserRegistrationActivity::class.java.name, started.component?.className)
    }

    @Test
    fun twoCrashesWithinAMinuteStartNextInSafeMode() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        MainApplication.CrashStatistics.saveCrashTime(app)
        assertFalse(MainApplication.CrashStatistics.isNeedSafeMode(app))
        MainApplication.CrashStatistics.saveCrashTime(app)

        // the next start: a new application over the same stored data
        val next = MainApplication()
        Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }
            .invoke(next, app.baseContext)
        next.onCreate()
        assertTrue(MainApplication.isSafeMode)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runUntil(2000) { activity.findViewById<View>(R.id.btRestart)?.isShown == true }
        for (id in listOf(R.id.btSendLog, R.id.btSendDB, R.id.btCheckAppUpdate, R.id.btRestart))
            assertTrue(activity.findViewById<View>(id).isShown)
    }
}
