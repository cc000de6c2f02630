/*
 * Robolectric tests of the app's start, run by AppRunner on a 360 by 720 dp phone screen against a
 * server that the companion starts once for the class and shuts down after it. Each test builds
 * MainActivity through Robolectric and waits on Host.runUntil conditions instead of fixed sleeps.
 * endProcess runs after every test and resets the state that outlives a test in this JVM: the
 * safe-mode flag, the stored account and the database. Because of that reset the three tests do
 * not depend on their order.
 */
package com.renvabex.tochki.app

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.app.ui.main.MainMenu
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.user.registration.UserRegistrationActivity
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** The app's start (MainApplication, MainActivity) against the stand-in server, on the start's phone screen. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStartTest {
    companion object {
        /**
         * Shared by all tests of the class; it is set in startServer before any test runs.
         */
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    /**
     * Runs after each test, whether it passed or failed, so the next test starts as on a first
     * install.
     */
    @After
    fun endProcess() {
        // A phone's next process starts without them; here the classes outlive the test
        MainApplication::class.java.getDeclaredField("isSafeMode").apply { isAccessible = true }.setBoolean(null, false)
        // Without this, the account signed in by one test would make firstRunOpensRegistration
        // skip the registration screen.
        UserAccount.clearEverywhere()
        RDatabase.deleteDB(MainApplication.context)
    }

    @Test
    fun firstRunOpensRegistration() {
        // setup() drives create, start and resume, so any redirect MainActivity makes on start has
        // already been issued.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // nextStartedActivity removes the intent it returns, so a second read would give the next
        // one or null.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UserRegistrationActivity::class.java.name, started.component?.className)
    }

    @Test
    fun withAStoredUserTheInitialLoadFillsTheRoutesScreen() {
        // Provider 1 must be paid, or the routes screen is not expected to fill; the account is
        // then stored as if registration had run.
        server.markPaid(1)
        Host.signIn(server, "ivan@example.com")
        // as MainActivity does when the registration screen returns a stored account
        MainApplication.context.initConnectionAndDB()

        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        // Waits until the provider's title arrives from the initial load, which runs off the main
        // thread.
        assertTrue(Host.runUntil { activity.findViewById<TextView>(R.id.tvProviderTitle)?.text == "Sunrise Trading" })
        // the day pages each hold a list; today's has the seed's tasks
        assertTrue(Host.runUntil { lists(activity.window.decorView).any { it.id == R.id.rvTodoList && it.childCount > 0 } })

        // the menu opened from the bar is back, routes marked, after the system recreates the screen
        val bar = activity.findViewById<ViewGroup>(R.id.bottom_app_bar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // Gives the menu time to open before the screen is recreated.
        Host.runUntil(500)
        // recreate() destroys the activity and builds a new one as a configuration change does, so
        // the menu here is the instance restored by the new fragment manager under its tag.
        val menu = screen.recreate().get().supportFragmentManager.findFragmentByTag("MainAppMenu") as MainMenu
        assertNotNull(menu.requireView().findViewById<View>(R.id.nav_routes).background)
    }

    /**
     * Walks the view tree depth first and collects every RecyclerView, including lists nested
     * inside other lists; a view that is not a group adds nothing beyond itself.
     */
    private fun lists(view: View): List<RecyclerView> =
        (if (view is RecyclerView) listOf(view) else listOf()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { lists(group.getChildAt(it)) } } ?: listOf())

    @Test
    fun twoCrashesWithinAMinuteStartNextInSafeMode() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        MainApplication.CrashStatistics.saveCrashTime(app)
        // One saved crash time is not enough for safe mode.
        assertFalse(MainApplication.CrashStatistics.isNeedSafeMode(app))
        MainApplication.CrashStatistics.saveCrashTime(app)

        // the next start: a new application over the same stored data
        val next = MainApplication()
        // Application.attach is not public, so it is called by reflection to give the new instance
        // the first one's base context, and with it the same stored crash times, before onCreate
        // runs.
        Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }
            .invoke(next, app.baseContext)
        next.onCreate()
        assertTrue(MainApplication.isSafeMode)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The wait's result is not asserted here, because the loop below checks that each button
        // is shown.
        Host.runUntil(2000) { activity.findViewById<View>(R.id.btRestart)?.isShown == true }
        for (id in listOf(R.id.btSendLog, R.id.btSendDB, R.id.btCheckAppUpdate, R.id.btRestart))
            assertTrue(activity.findViewById<View>(id).isShown)
        // The shared context must now be the second application, not the one Robolectric created.
        assertSame(next, MainApplication.context)
    }
}
