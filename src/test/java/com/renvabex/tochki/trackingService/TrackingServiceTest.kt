/*
 * Runs TrackingService under Robolectric with the app's real startup, against a StandInServer that
 * is started once for the class before the app. setUp saves an account whose JWT comes from a
 * fresh login on that server, grants location permissions, enables the GPS provider, and stores a
 * null schedule with manual tracking on. Tests start the service through startService and push
 * locations through feed, which also advances the main looper's clock. Results are read from the
 * server's recorded track, the TrackDebug table, TrackingService.gpsState, the notification
 * manager and SysValues.
 */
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
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.ServerAddress
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.workSchedule.WorkSchedule
import com.renvabex.tochki.workSchedule.WorkTimeAtDay
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import stubs.server.StandInServer

/**
 * The tracking service as the app starts it (COMMAND_FOR_SERVICE), fed by Android's
 * LocationManager, against the stand-in server (stubs/server).
 */
@RunWith(AppRunner::class)
class TrackingServiceTest {
    /**
     * This is a getter, so each access reads the application Robolectric currently holds.
     */
    private val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * It stays null until the first startService, so later commands reach the same service
     * instance; tearDown destroys it only if it was started.
     */
    private var controller: ServiceController<TrackingService>? = null

    companion object {
        private const val USER_ID = 101L
        private const val USER_PHONE = "79001234567"
        private const val APP_ID = "app-tracking"
        private lateinit var server: StandInServer

        /** Started before the app is, so every address the app builds at start points to it. */
        @BeforeClass @JvmStatic
        fun startServer() {
            server = Host.startServer()
            server.markPaid(1L)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // The property is cleared after shutdown, so no later class finds this server's
            // address.
            server.shutdown()
            System.clearProperty(ServerAddress.PROPERTY)
        }

        /** Logs the seed's user in on the stand-in server (contact, code, JWT) and gives the JWT. */
        private fun loginOnServer(): String {
            val client = OkHttpClient()
            val json = "application/json".toMediaType()
            // use closes each response after its body is read; body!! throws if a response has
            // none.
            fun call(request: Request) = client.newCall(request).execute().use { it.body!!.string() }
            val login = JsonParser.parseString(call(Request.Builder().url(server.url + "api/login")
                .post("""{"phone":"$USER_PHONE"}""".toRequestBody(json)).build())).asJsonObject
            val temporary = login["jwt"].asString
            val auth = login["location"].asString
            call(Request.Builder().url(auth + "login/code").header("Authorization", "Bearer $temporary").post("".toRequestBody(json)).build())
            val code = server.codeSentTo(USER_PHONE)!!
            return JsonParser.parseString(call(Request.Builder().url(auth + "login/$code").header("Authorization", "Bearer $temporary")
                .header("X-Client-Fp", APP_ID).put("".toRequestBody(json)).build())).asJsonObject["jwt"].asString
        }
    }

    @Before
    fun setUp() {
        // Every test logs in again, so each gets its own JWT; the refresh value is left empty.
        UserAccount(uid = USER_ID, name = "Agent", jwt = loginOnServer(), jwtRequest = "").dbSaveNew()
        // This matches the X-Client-Fp sent at login.
        Settings.Account.appId = APP_ID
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
        // The command goes in as its value under the extra "COMMAND_FOR_SERVICE".
        val intent = Intent(app, TrackingService::class.java).putExtra("COMMAND_FOR_SERVICE", command.value)
        val c = controller
        // The first call creates the service and delivers start id 1; every later call reuses it
        // and delivers start id 2.
        if (c == null) controller = Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        else c.withIntent(intent).startCommand(0, 2)
        // This runs the work onStartCommand posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A fix from the GPS receiver, [secondsAgo] old by its own clock; then 30 s go by. */
    private fun feed(lat: Double, lon: Double, secondsAgo: Long = 0) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            // time dates the location secondsAgo seconds into the past, while elapsedRealtimeNanos
            // stays at the current uptime.
            time = System.currentTimeMillis() - secondsAgo * 1000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(location)
        // idleFor moves Robolectric's clock on 30 s and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    }

    @Test
    fun fixesDuringWorkTimeAreSmoothedAndSent() {
        startService()
        // This feeds ten locations stepped 0.001 in each axis, dated from 600 s down to 60 s ago;
        // the last (i = 9) is 55.759, 37.609, 60 s old.
        for (i in 0 until 10) feed(55.75 + i * 0.001, 37.60 + i * 0.001, secondsAgo = 600L - i * 60)

        // The service smooths and sends once a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // runUntil waits for the sends to reach the server thread.
        assertTrue(Host.runUntil { server.trackOf(USER_ID).size >= 2 })

        server.trackOf(USER_ID).forEach {
            // The bounds are a little wider than the fed range of 55.750–55.759 and 37.600–37.609,
            // so smoothed points still pass.
            assertTrue(it.lat in 55.749..55.760 && it.lon in 37.599..37.610)
        }
    }

    /** A work schedule with the same hours, in seconds from local midnight, every day. */
    private fun saveSchedule(since: Int, till: Int) {
        // rawOffset is in milliseconds and ignores DST, so dividing by 1000 gives the zone offset
        // in seconds; every one of the seven days gets the same hours.
        val schedule = WorkSchedule(TimeZone.getDefault().rawOffset / 1000, MutableList(7) { WorkTimeAtDay(since, till) })
        Settings.GPS.Schedule.save(schedule, 0L, WorkSchedule.Source.PersonalSchedule)
    }

    @Test
    fun noFixIsTakenOutsideWorkTime() {
        // A schedule covering the whole day makes the first location count as work time.
        saveSchedule(0, WorkTimeAtDay.SECONDS_IN_DAY)
        startService()
        val before = rawTrackSize()
        feed(55.75, 37.60)
        // An accepted location adds one TrackDebug row.
        assertEquals(before + 1, rawTrackSize())

        // Today's work hours are over (or not yet begun) by the new schedule.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 3600 + it.get(Calendar.MINUTE) * 60 }
        // At or after 02:00 the 00:00–01:00 window has passed; before that, for example at 01:30
        // (5400 s), the 22:00–23:00 window is still ahead. Either way the current time falls
        // outside the schedule.
        if (now >= 2 * 3600) saveSchedule(0, 3600) else saveSchedule(22 * 3600, 23 * 3600)
        // Sending HANDLE_SCHEDULE again makes the running service act on the new schedule.
        startService(TrackingService.Command.HANDLE_SCHEDULE)
        feed(55.76, 37.61)

        // The count has not moved since the first location, so the second one was dropped.
        assertEquals(before + 1, rawTrackSize())
        assertEquals(GPSState.State.AppIsIdle, TrackingService.gpsState())
    }

    @Test
    fun gpsOffDuringWorkTimeRaisesTheWarning() {
        startService()
        // The provider is turned off only after the service has started in work time.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)

        assertEquals(GPSState.State.Off, TrackingService.gpsState())
        assertTrue(TrackingService.gpsState().isNotWork)
        // The notification id asserted next is the one this update is expected to post.
        app.updateGPSState(true)
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(notificationManager).getNotification(54322))
    }

    @Test
    fun timeJumpIsJournaledAndSent() {
        // This is taken before the shift is recorded, so it is a lower bound for the time the send
        // should store.
        val journaledAt = RTime.exact
        // This simulates a clock change of 3_600_000 ms, which is one hour, with no Context.
        OnTimeChangeReceiver.onReceive(null, 3_600_000L)
        assertTrue(OnTimeChangeReceiver.dbGetLog(1).contains("*shift"))

        OnTimeChangeReceiver.netSendToServer()
        // The journal is sent when the server keeps it: the last sent record is remembered.
        assertTrue(Host.runUntil { SysValues.dbReadDateTime(6) >= journaledAt })
    }

    /**
     * This counts every row in TrackDebug, one row per accepted location.
     */
    private fun rawTrackSize(): Long = RDatabase.getInstance(app).useSelectCount("TrackDebug")
}
