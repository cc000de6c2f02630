package com.renvabex.tochki.entities.tasks.events.photos

import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.taskActivity.TaskActivity
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.TimeX
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.StandInServer

/** A photo added to a task (C9) is queued, uploaded to the stand-in server and marked sent. */
@RunWith(AppRunner::class)
class TaskPhotoSendTest {

    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    @Before
    fun signIn() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        server.markPaid(1)
        server.setTariff(1, "tochki.tasks", true)
        server.setTariff(1, "tochki.tasks.files", true)
        Host.signIn(server, "79001234567")
        Tariff.update()
    }

    @Test
    fun photoAddedToTaskIsUploadedAndMarkedSent() {
        val context = RuntimeEnvironment.getApplication()
        val day = TimeX.exact.startOfDay
        var loaded = false
        Net.getTasksAndVendors(day, TimeX.getAsTimeX(day.time + 86_400_000L)) { loaded = true }
        assertTrue(Host.runUntil { loaded })

        // A stored task is opened with an empty planned date (a non-empty one means a visit-plan task).
        val intent = TaskActivity.newIntent(context, TASK, TimeX.empty, null, null, null, true, false, false)!!
        val activity = Robolectric.buildActivity(TaskActivity::class.java, intent).setup().get()
        Host.runUntil(500)
        val bytes = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        val shot = File(activity.cacheDir, "new_photo.jpg").apply { writeBytes(bytes) }
        activity.onGetPhoto(shot.path, true, null)
        PhotoSendQueue.runSending()

        val db = RDatabase.getInstance(context)
        assertTrue(Host.runUntil(30_000) { !db.useIsExists("SELECT rowid FROM EventsPhotos WHERE changed <> 0") })
        val photo = EventPhoto.dbGetList(TASK).single()
        var fetched: ByteArray? = null
        Net.getEventPhoto(TASK, photo.id) { b, _ -> fetched = b }
        assertTrue(Host.runUntil { fetched != null })
        assertArrayEquals(bytes, fetched)
    }
}

private val TASK = UUID.fromString("f1000000-0000-4000-8000-000000000001")
