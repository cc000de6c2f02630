/*
 * Checks that a task saved as done with a comment reaches StandInServer and comes back from it.
 * The task is loaded, completed in TaskActivity and sent. Then the local Tasks and Events tables
 * are emptied and reloaded from the server. signIn runs before each test with the tasks tariff
 * flag on.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import android.view.View
import android.widget.EditText
import com.renvabex.tochki.R
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.TimeX
import java.time.Duration
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.StandInServer

/** A task saved done with a comment is sent and held by the stand-in server. */
@RunWith(AppRunner::class)
class TaskSendTest {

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
        Host.signIn(server, "79001234567")
        Tariff.update()
    }

    private fun loadToday() {
        var loaded = false
        val day = TimeX.exact.startOfDay
        Net.getTasksAndVendors(day, day.addDay(1)) { loaded = true }
        // Waits for both the load callback and the stored task, since the callback alone does not
        // show that TASK arrived.
        assertTrue(Host.runUntil { loaded && Task.dbGet(TASK) != null })
    }

    @Test
    fun taskDoneWithCommentIsSentAndHeldByTheServer() {
        val context = RuntimeEnvironment.getApplication()
        loadToday()

        val intent = TaskActivity.newIntent(context, TASK, TimeX.empty, null, null, null, true, false, false)!!
        val activity = Robolectric.buildActivity(TaskActivity::class.java, intent).setup().get()
        Host.runUntil(500)
        activity.findViewById<View>(R.id.btTaskDone).performClick()
        activity.findViewById<EditText>(R.id.etResult).setText("shelves restocked")
        activity.findViewById<View>(R.id.btSave).performClick()
        // The done flag is stored locally at the save, before anything is sent.
        assertEquals(1, Task.dbGet(TASK)!!.done)

        Net.sendVendorsAndTasksToServer()
        // A changed value of 0 is taken as the server having accepted the task; the wait allows up
        // to 30 s.
        assertTrue(Host.runUntil(30_000) { Task.dbGet(TASK)!!.changed == 0 })

        // Read back from the server into emptied tables.
        RDatabase.getInstance(context).use { execSQL("DELETE FROM Tasks"); execSQL("DELETE FROM Events") }
        loadToday()
        // After the emptied tables are reloaded, both values can only come from the server's copy.
        assertEquals(1, Task.dbGet(TASK)!!.done)
        assertEquals("shelves restocked", Event.dbGet(TASK)!!.comments)
    }
}

/**
 * The seeded task's id, used to load, open and check the task.
 */
private val TASK = UUID.fromString("f1000000-0000-4000-8000-000000000001")
