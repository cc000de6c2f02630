/*
 * Builds a fresh database with two done tasks for today, one from a plan and one of the user's
 * own, each with a done event. The first test reads the day list under the plan and fact sort
 * modes and compares the order of task ids. The second test edits a saved event's comment and
 * checks that checkin and distance set earlier survive into the data prepared for sending.
 */
package com.renvabex.tochki.entities.routes.todoList

import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.TimeX
import java.util.UUID
import org.junit.Assert.assertEquals
import com.renvabex.tochki.util.toSQLiteString
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner
import org.robolectric.RuntimeEnvironment

/**
 * The day list of the routes screen: its order follows the sort mode of the options sheet.
 */
@RunWith(AppRunner::class)
class TasksAndEventsTest {
    /**
     * Start of today, shared by the test data and the list query.
     */
    private val day = TimeX.exact.startOfDay
    private val hour = 3_600_000L
    private val planned = UUID.randomUUID()
    private val unplanned = UUID.randomUUID()

    /**
     * Task and event times are offsets from the start of today; a plan task gets a random plan id,
     * any other the zero UUID.
     */
    private fun doneTask(id: UUID, at: Long, source: Int, vpTaskTime: Long, eventAt: Long) {
        Task(id, UUID(0, 0), UUID(0, 0), UUID.randomUUID(), day.time + at, 0, "task", 1, source,
            if (source == Task.SOURCE_PLAN) UUID.randomUUID() else UUID(0, 0), vpTaskTime, false, 0).dbSave(false)
        Event(UUID.randomUUID(), id, day.time + eventAt, 55.7, 37.6, 0, null, null, "", "done", 0).dbSave()
    }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        RDatabase.deleteDB(context)
        RDatabase.getInstance(context)
        // Planned for 9:00 (task time 10:00), reported at 15:00; the unplanned one at 11:00, reported at 12:00.
        doneTask(planned, 10 * hour, Task.SOURCE_PLAN, day.time + 9 * hour, 15 * hour)
        doneTask(unplanned, 11 * hour, Task.SOURCE_OWN, 0L, 12 * hour)
    }

    /**
     * The sort mode is set before the list is built for the day with the zero route id, so the
     * list reads it when it fills.
     */
    private fun orderFor(sortMode: String): List<UUID?> {
        Settings.Tasks.sortMode.value = sortMode
        val tasks = TasksAndEvents()
        tasks.updateListForDay(day, UUID(0, 0))
        return tasks.range.map { tasks[it].taskId }
    }

    @Test
    fun sortingByPlanOrFactChangesTheOrder() {
        // By plan, the planned task (9:00) comes before the unplanned one (11:00); by fact, the
        // reports at 12:00 and 15:00 put the unplanned one first.
        assertEquals(listOf(planned, unplanned), orderFor(TodoList.SORT_MODE_BY_PLAN))
        assertEquals(listOf(unplanned, planned), orderFor(TodoList.SORT_MODE_BY_FACT))
    }

    @Test
    fun editingAReportKeepsItsCheckinAndDistance() {
        RDatabase.getInstance(RuntimeEnvironment.getApplication()).transaction {
            // Set directly in SQL, since the loaded event is then saved again and must not
            // overwrite them.
            execSQL("UPDATE Events SET checkin = 1, distance = 42 WHERE taskId = ${planned.toSQLiteString()}")
        }
        Event.dbGet(planned)!!.apply { comments = "met the manager" }.dbSave()

        val sent = Event.dbGetForSend(planned)!!
        // Comment, checkin and distance are compared together as one nested pair, so a single
        // failure shows all three.
        assertEquals("met the manager" to (1.0 to 42.0), sent.comments to (sent.checkin to sent.distance))
    }
}
