package com.renvabex.tochki.trackingService

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.gson.JsonParser
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.broadcastReceivers.OnTimeChangeReceiver
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.ServerAddress
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.workSchedule.WorkSchedule
import com.renvabex.tochki.workSchedule.WorkTimeAtDay
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The tracking service as the app starts it (COMMAND_FOR_SERVICE), fed by Android's
 * LocationManager, against an in-process server that stands in for every host.
 */
@RunWith(AppRunner::class)
class TrackingServiceTest {
    private val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var controller: ServiceController<TrackingService>? = null

    companion object {
        private lateinit var server: MockWebServer
        private val requests = LinkedBlockingQueue<RecordedRequest>()

        /** Started before the app is, so every address the app builds at start points to it. */
        @BeforeClass @JvmStatic
        fun startServer() {
            server = MockWebServer()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    return MockResponse().setResponseCode(200).setBody("")
                }
            }
            server.start()
            System.setProperty(ServerAddress.PROPERTY, server.url("/").toString())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.shutdown()
            System.clearProperty(ServerAddress.PROPERTY)
        }
    }

    @Before
    fun setUp() {
        requests.clear()
        UserAccount(uid = 7L, name = "Agent", jwt = "jwt-1", jwtRequest = "refresh-1").dbSaveNew()
        Net.setRestControlToWorkMode()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Without a stored work schedule the manual switch says whether it is work time.
        Settings.GPS.Schedule.save(null, 0L, WorkSchedule.Source.PersonalSchedule)
        Settings.GPS.Schedule.isManualTrackingOn = true
    }

    @After
    fun tearDown() {
        controller?.destroy()
    }

    private fun startService(command: TrackingService.Command = TrackingService.Command.HANDLE_SCHEDULE) {
        val intent = Intent(app, TrackingService::class.java).putExtra("COMMAND_FOR_SERVICE", command.value)
        val c = controller
        if (c == null) controller = Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        else c.withIntent(intent).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A fix from the GPS receiver, [secondsAgo] old by its own clock; then 30 s go by. */
    private fun feed(lat: Double, lon: Double, secondsAgo: Long = 0) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            time = System.currentTimeMillis() - secondsAgo * 1000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    }

    /** Runs the main looper until a request to [path] arrives or 10 s pass. */
    private fun awaitRequest(path: String): RecordedRequest {
        val till = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < till) {
            shadowOf(Looper.getMainLooper()).idle()
            requests.poll(20, TimeUnit.MILLISECONDS)?.let { if (it.path == path) return it }
        }
        throw AssertionError("no request to $path")
    }

    @Test
    fun fixesDuringWorkTimeAreSmoothedAndSent() {
        startService()
        for (i in 0 until 10) feed(55.75 + i * 0.001, 37.60 + i * 0.001, secondsAgo = 600L - i * 60)

        // The service smooths and sends once a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val request = awaitRequest("/api/track")

        assertNotNull(request.getHeader("X-Track-Modify"))
        val points = JsonParser.parseString(request.body.readUtf8()).asJsonArray
        assertTrue(points.size() > 0)
        points.forEach {
            val lat = it.asJsonObject["lat"].asDouble
            assertTrue(lat in 55.749..55.760)
        }
    }

    /** A work schedule with the same hours, in seconds from local midnight, every day. */
    private fun saveSchedule(since: Int, till: Int) {
        val schedule = WorkSchedule(TimeZone.getDefault().rawOffset / 1000, MutableList(7) { WorkTimeAtDay(since, till) })
        Settings.GPS.Schedule.save(schedule, 0L, WorkSchedule.Source.PersonalSchedule)
    }

    @Test
    fun noFixIsTakenOutsideWorkTime() {
        saveSchedule(0, WorkTimeAtDay.SECONDS_IN_DAY)
        startService()
        val before = rawTrackSize()
        feed(55.75, 37.60)
        assertEquals(before + 1, rawTrackSize())

        // Today's work hours are over (or not yet begun) by the new schedule.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 3600 + it.get(Calendar.MINUTE) * 60 }
        if (now >= 2 * 3600) saveSchedule(0, 3600) else saveSchedule(22 * 3600, 23 * 3600)
        startService(TrackingService.Command.HANDLE_SCHEDULE)
        feed(55.76, 37.61)

        assertEquals(before + 1, rawTrackSize())
        assertEquals(GPSStateOf.AppIsIdle, TrackingService.gpsState())
    }

    @Test
    fun gpsOffDuringWorkTimeRaisesTheWarning() {
        startService()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)

        assertEquals(GPSStateOf.Off, TrackingService.gpsState())
        assertTrue(TrackingService.gpsState().isNotWork)
        app.updateGPSState(true)
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(notificationManager).getNotification(54322))
    }

    @Test
    fun timeJumpIsJournaledAndSent() {
        OnTimeChangeReceiver.onReceive(null, 3_600_000L)
        OnTimeChangeReceiver.netSendToServer()

        val request = awaitRequest("/api/time-changes")
        val items = JsonParser.parseString(request.body.readUtf8()).asJsonArray.map { it.asJsonObject }
        assertTrue(items.any { it["delta"].asLong == 3_600_000L })
    }

    private fun rawTrackSize(): Long = RDatabase.getInstance(app).useSelectCount("TrackDebug")
}

private typealias GPSStateOf = GPSState.State
