/*
 * Tests the routes screen of MainActivity for a signed-in user whose provider is paid and has the
 * tasks tariff. Before each test, sign-in, the tariff update and the connection and database start
 * run first, and only then is the activity built with Choreographer frames paused; setup then
 * waits until today's page lists two items. page locates the shown DayRouteFragment by matching
 * its pageIndex to the routes fragment's current index, so it is read afresh after every change,
 * such as a pager move. Dialogs opened by clicks are reached through ShadowDialog.
 */
package com.renvabex.tochki.entities.routes.routesFragment

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.databinding.TodoListBinding
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.server.StandInServer

/** The routes screen of the seed's user 101, provider paid and tasks granted, against the stand-in server. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class RoutesTest {
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    private lateinit var activity: MainActivity

    @Before
    fun openRoutes() {
        // Sign-in and the tariff update must run before initConnectionAndDB and before the
        // activity is built, which reads them on start.
        server.markPaid(1)
        server.setTariff(1, "tochki.tasks", true)
        Host.signIn(server, "ivan@example.com")
        Tariff.update()
        MainApplication.context.initConnectionAndDB()
        // Frames follow the clock that Host.runUntil moves on: idle() would never end while a view
        // on the screen animates for good
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // today, off any route: the visit plan's two visits (it has no end)
        assertTrue(Host.runUntil { page?.rvTodoList?.adapter?.itemCount == 2 })
    }

    /** The day page on the screen. */
    private val page: TodoListBinding? get() {
        // null while the routes fragment or its page list does not exist yet, so runUntil
        // conditions can poll it before the screen is ready.
        val index = activity.getRoutesFragment()?.mPagesDataList?.indexOfCurrent ?: return null
        // Only fragments still added count, and the first whose page index matches the current one
        // gives its binding.
        return activity.supportFragmentManager.fragments.filterIsInstance<DayRouteFragment>()
            .firstOrNull { it.pageIndex == index && it.isAdded }?.getBinding()
    }

    /**
     * The rows the list has laid out, not every item of its adapter.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    @Test
    fun aRouteChosenFromTheSheetShowsItsTasks() {
        page!!.groupSelectRoute.performClick()
        val routes = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvRoutes)
        // The sheet's list is measured and laid out by hand so that it creates its rows.
        routes.measure(0, 0); routes.layout(0, 0, 720, 1000)
        // first throws if no row carries that route name, which fails the test.
        rows(routes).first { it.findViewById<TextView>(R.id.tvName).text == "Center, today" }.performClick()

        assertTrue(Host.runUntil { page!!.tvRouteName.text == "Center, today" })
        assertEquals(2, page!!.rvTodoList.adapter!!.itemCount)

        // the next day holds nothing off its route, and says so
        activity.findViewById<ViewPager2>(R.id.viewPager).currentItem += 1
        assertTrue(Host.runUntil { page?.tvNoTasks?.isShown == true })
        assertEquals("Нет задач", page!!.tvNoTasks.text.toString())
    }

    @Test
    fun sortByDistanceClosesItsSheetAndShowsDistancesOnceALocationArrives() {
        val app = RuntimeEnvironment.getApplication()
        // Location permissions are granted on the shadow application, and GPS is enabled below, so
        // the screen can receive the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        activity.findViewById<View>(R.id.btOptionsMenu).performClick()
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.tv_sort_by_distance).performClick()
        // The sort mode is stored on the click, before the sheet has closed.
        assertEquals("distance", Settings.Tasks.sortMode.value)
        assertTrue(Host.runUntil(2_000) { !sheet.isShowing })

        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is given a current wall-clock time and realtime stamp.
            latitude = 55.7558; longitude = 37.6173; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val list = page!!.rvTodoList
        val noCoordinates = app.getString(R.string.no_coordinates)
        // Each of the two rows must show a distance that is neither empty nor the no-coordinates
        // text.
        assertTrue(Host.runUntil {
            rows(list).size == 2 && rows(list).all { it.findViewById<TextView>(R.id.tv_distance).text.let { d -> d.isNotEmpty() && d != noCoordinates } }
        })
    }
}
