/*
 * Checks that TaskActivity, opened for a whole vendor group on one day, writes the same done state
 * and result comment to every task in the group. The database is deleted and rebuilt first, so the
 * three tasks saved here are the only ones that exist.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.renvabex.tochki.R
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.util.TimeX
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.renvabex.tochki.host.AppRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The task window opened for a vendor's group of tasks: one result is given to all of them.
 */
@RunWith(AppRunner::class)
class TaskActivityGroupTest {

    @Test
    fun groupResultReachesEveryTaskOfTheGroup() {
        val context = RuntimeEnvironment.getApplication()
        RDatabase.deleteDB(context)
        RDatabase.getInstance(context)
        val vendorId = UUID.randomUUID()
        val day = TimeX.exact.startOfDay
        val ids = listOf(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID())
        // Tasks are placed an hour apart from 10:00, since (10 + i) * 3_600_000 ms gives 10, 11
        // and 12 hours after the day's start.
        ids.forEachIndexed { i, id ->
            Task(id, UUID(0, 0), UUID(0, 0), vendorId, day.time + (10 + i) * 3_600_000L, 0, "visit $i", 0,
                Task.SOURCE_OWN, UUID(0, 0), 0, false, 0).dbSave(false)
        }

        // The intent carries the nil UUID instead of a single task id, together with the day and
        // the vendor id.
        val intent = TaskActivity.newIntent(context, UUID(0, 0), day, vendorId, null, null, true, false, true)!!
        val activity = Robolectric.buildActivity(TaskActivity::class.java, intent).setup().get()
        // Runs the work posted to the main looper so the screen has loaded the group before any
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.btTaskDone).performClick()
        activity.findViewById<EditText>(R.id.etResult).setText("all delivered")
        activity.findViewById<View>(R.id.btSave).performClick()

        assertEquals(TaskActivity.RESULT_CODE_OK, shadowOf(activity).resultCode)
        ids.forEach { id ->
            assertEquals(1, Task.dbGet(id)!!.done)
            assertEquals("all delivered", Event.dbGet(id)!!.comments)
        }
    }
}
