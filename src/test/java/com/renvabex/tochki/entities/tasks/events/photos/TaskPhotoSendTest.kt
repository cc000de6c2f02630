/*
 * Runs a task's photos end to end against StandInServer: the task is loaded, three photos are
 * added through TaskActivity, the newest is deleted before sending, and the two left are read back
 * from the server and compared byte for byte. The server lives in the companion for the whole
 * class, while signIn runs before each test. A second test checks EventPhotoDiffCallback when a
 * photo's file or comment changes.
 */
package com.renvabex.tochki.entities.tasks.events.photos

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.StandInServer

/** Photos added to a task are queued, uploaded to the stand-in server and marked sent. */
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
    fun photosAddedToTaskAreUploadedAndOneDeletedBeforeItWasSentIsDropped() {
        val context = RuntimeEnvironment.getApplication()
        val day = TimeX.exact.startOfDay
        var loaded = false
        // Loads one day of tasks: 86_400_000 ms is 24 h, so the window runs from this day's start
        // to the next day's start.
        Net.getTasksAndVendors(day, TimeX.getAsTimeX(day.time + 86_400_000L)) { loaded = true }
        assertTrue(Host.runUntil { loaded })

        // A stored task is opened with an empty planned date (a non-empty one means a visit-plan task).
        val intent = TaskActivity.newIntent(context, TASK, TimeX.empty, null, null, null, true, false, false)!!
        val activity = Robolectric.buildActivity(TaskActivity::class.java, intent).setup().get()
        Host.runUntil(500)
        // Each photo is five bytes that differ only in the last one, so the three files are
        // distinct. They are kept as lists because ByteArray equality is by reference, and the set
        // comparison below needs equality by content.
        val shots = (1..3).map { i ->
            val bytes = byteArrayOf(-1, -40, -1, -32, i.toByte())
            activity.onGetPhoto(File(activity.cacheDir, "photo_$i.jpg").apply { writeBytes(bytes) }.path, true, null)
            // Spaces the photos a second apart so their times differ and maxBy later picks the
            // third one.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            bytes.toList()
        }
        // the newest, not sent yet, is deleted from its menu: the server answers its DELETE with 404
        activity.onPhotoLongClick(EventPhoto.dbGetList(TASK).maxBy { it.time })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvMenuPhotoDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The delete goes through a confirm dialog, so the test waits for the stored list to drop
        // from 3 to 2 before it starts the send queue.
        assertTrue(Host.runUntil { EventPhoto.dbGetList(TASK).size == 2 })
        PhotoSendQueue.runSending()

        val db = RDatabase.getInstance(context)
        // Waits up to 90 s until no EventsPhotos row has a nonzero changed flag, which the test
        // takes as every remaining photo being sent.
        assertTrue(Host.runUntil(90_000) { !db.useIsExists("SELECT rowid FROM EventsPhotos WHERE changed <> 0") })
        val fetched = EventPhoto.dbGetList(TASK).map { photo ->
            var bytes: ByteArray? = null
            Net.getEventPhoto(TASK, photo.id) { b, _ -> bytes = b }
            assertTrue(Host.runUntil { bytes != null })
            bytes!!.toList()
        }
        // Compared as sets because the fetch order follows the local list; take(2) leaves out the
        // third, deleted shot.
        assertEquals(shots.take(2).toSet(), fetched.toSet())

        // the viewer opened on the newest photo shows it again after the system recreates it (a turn, or a return to a killed process)
        activity.onPhotoClick(EventPhoto.dbGetList(TASK).maxBy { it.time })
        // Calling recreate() after setup destroys the viewer and rebuilds it from its saved state.
        val viewer = Robolectric.buildActivity(EventPhotoViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().recreate().get()
        val page = viewer.supportFragmentManager.fragments.filterIsInstance<EventPhotoFragment>().single { it.getPhotoIndex() == viewer.mViewPager.currentItem }
        // With two photos left the label is the index plus one over 2, so page index 1 must read
        // "2 / 2".
        assertEquals("${page.getPhotoIndex() + 1} / 2", page.requireView().findViewById<TextView>(R.id.tvIndex).text)
    }

    @Test
    fun aPhotoThatGotItsFileOrCommentIsShownAnew() {
        val photo = EventPhoto(TASK, TASK, "", 1L, "")
        // Old and new lists each hold one item, so areContentsTheSame(0, 0) compares the photo
        // with its copy; false means the row is drawn again.
        assertFalse(EventPhotoDiffCallback(listOf(photo), listOf(photo.copy(fileName = "a.jpg"))).areContentsTheSame(0, 0))
        assertFalse(EventPhotoDiffCallback(listOf(photo), listOf(photo.copy(comments = "shelf"))).areContentsTheSame(0, 0))
    }
}

private val TASK = UUID.fromString("f1000000-0000-4000-8000-000000000001")
