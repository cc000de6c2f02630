/*
 * Sends event JSON to OnEventFiredReceiver as an explicit broadcast, then simulates a GPS fix
 * through Robolectric's LocationManager shadow and checks what reaches the database. The first
 * test gives the vendor as an address, and expects a Task, the vendor's coordinates, and an Events
 * row holding the fix's position and its distance from the vendor. The second gives the vendor as
 * coordinates and expects them stored unchanged. The database is deleted before each test, while
 * the server runs for the whole class.
 */
package com.renvabex.tochki.broadcastReceivers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.distanceBetweenGeoPointsInMetersFast
import com.renvabex.tochki.util.round
import com.renvabex.tochki.util.toSQLiteString
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowGeocoder
import stubs.server.StandInServer
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Events the external agent app sends to the app's exported receiver. */
@RunWith(AppRunner::class)
class OnEventFiredReceiverTest {
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    @Before
    fun freshDatabase() = RDatabase.deleteDB(MainApplication.context)

    private val context: Context get() = MainApplication.context

    @Test
    fun visitEventCreatesTaskAndEventAtTheFixDistanceFromTheGeocodedVendor() {
        // A phone without a platform geocoder backend (Robolectric's would block): the address goes to nominatim
        ShadowGeocoder.setIsPresent(false)
        val vendorId = UUID.randomUUID()
        val visitId = UUID.randomUUID()
        // Setting the component makes the intent explicit, so it reaches the receiver without an
        // action or intent filter.
        context.sendBroadcast(Intent().setComponent(ComponentName(context, OnEventFiredReceiver::class.java))
            .putExtra("event", """{"eventType": 1, "vendorId": "$vendorId", "vendorName": "Arbat kiosk",
                "vendorAddress": "7, Arbat street, Moscow, Russia", "duration": 600000, "objectId": "$visitId",
                "objectType": "visit", "eventName": "Visit", "eventValue": "done"}"""))
        // Runs 2000 ms before the fix arrives, so the event has been handled first.
        Host.runUntil(2000)

        // The fix, 200 m north of the vendor's address (seed place 55.7503, 37.5923)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.7521; longitude = 37.5923; accuracy = 5f; time = System.currentTimeMillis()
            // The realtime stamp comes from the same clock the platform uses, so the fix's age is
            // about zero.
            elapsedRealtimeNanos = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)

        val vendorAt = LatLon(55.7503, 37.5923)
        // If the Events row does not exist yet, the second half of this condition is true by
        // itself; the row's presence is then only checked by the !! further down.
        assertTrue(Host.runUntil { Vendor.dbGetLatLon(vendorId) == vendorAt && eventRow(visitId)?.get(2) != 0.0 })

        val task = Task.dbGet(visitId)
        assertNotNull(task)
        assertEquals(vendorId, task!!.vendorId)
        // The three-element list is destructured into lat, lon and distance through its component
        // functions.
        val (lat, lon, distance) = eventRow(visitId)!!
        assertEquals(listOf(55.7521, 37.5923), listOf(lat, lon))
        // The stored distance must equal the same fast formula rounded to whole metres, hence a
        // delta of 0.
        assertEquals(distanceBetweenGeoPointsInMetersFast(LatLon(lat, lon), vendorAt).round(0), distance, 0.0)
        // 0.0018 degrees of latitude is about 0.0018 × 111,000 m ≈ 200 m, so 200 with a tolerance
        // of 2 m.
        assertEquals(200.0, distance, 2.0)
    }

    @Test
    fun aVendorGivenInDegreesEastOf100KeepsItsPlace() {
        val vendorId = UUID.randomUUID()
        context.sendBroadcast(Intent().setComponent(ComponentName(context, OnEventFiredReceiver::class.java))
            .putExtra("event", """{"eventType": 1, "vendorId": "$vendorId", "vendorName": "Svetlanskaya kiosk",
                "vendorGeo": "43.1155;131.8855", "duration": 600000, "objectId": "${UUID.randomUUID()}",
                "objectType": "visit", "eventName": "Visit", "eventValue": "done"}"""))
        // The fix is about 11 m north of the vendor, close to its place.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 43.1156; longitude = 131.8855; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)

        assertTrue(Host.runUntil { Vendor.dbGetLatLon(vendorId) != null })
        // Read again after the wait, so a mismatch shows both values in the failure.
        assertEquals(LatLon(43.1155, 131.8855), Vendor.dbGetLatLon(vendorId))
    }

    /**
     * Returns lat, lon and distance as doubles, or null, as the return type allows, when no Events
     * row has that id.
     */
    private fun eventRow(id: UUID): List<Double>? = RDatabase.getInstance(context)
        .useSelect("SELECT lat, lon, distance FROM Events WHERE id = ${id.toSQLiteString()}") {
            listOf(it.getDouble(0), it.getDouble(1), it.getDouble(2))
        }
}
