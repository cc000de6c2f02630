/*
 * Saves visit plans through saveVisitPlan in the form the server sends them, over a window from
 * yesterday to 40 days ahead, and reads them back with VPlan queries. The first test expects the
 * weekly plan starting today to put its visit on today at today + 10 h, drop it once a done Task
 * made from it is saved, and leave the next visit a week later. The second saves two plans, then a
 * newer answer with only one, and expects the missing plan's row removed and the other kept.
 */
package com.renvabex.tochki.entities.routes.vplan

import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveVisitPlan
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.toBase64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner
import org.robolectric.RuntimeEnvironment

/**
 * The visit plan as the server sends it, open-ended: its weekly visit shows on its days until a
 * done task uses it.
 */
@RunWith(AppRunner::class)
class VPlanTest {

    @Test
    fun planVisitShowsOnItsDaysUntilADoneTaskUsesIt() {
        val context = RuntimeEnvironment.getApplication()
        RDatabase.deleteDB(context)
        val today = TimeX.exact.startOfDay
        val (planId, visitId, vendorId) = listOf(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID())
        // Formats in the US locale, so the date always has ASCII digits in yyyy-MM-dd form.
        fun date(t: TimeX) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t.time))
        RDatabase.getInstance(context).saveVisitPlan(today.addDay(-1), today.addDay(40), RestControl.GVisitPlan(
            plans = listOf(RestControl.GPlan(planId.toBase64(), "week", null, 7, date(today), null)),  // no till: no end
            tasks = listOf(RestControl.GPlanTask(visitId.toBase64(), planId.toBase64(), vendorId.toBase64(), 600, 1, "visit"))
        ))
        val at10 = 10 * 3_600_000L

        // The second argument is passed as true in every query of this class.
        val visits = VPlan.dbGetVPTasks(today, true)!!
        assertEquals(listOf(visitId to today.time + at10), visits.map { it.id to it.time.time })
        // The plan repeats every 7 days, so tomorrow has no visit.
        assertEquals(0, VPlan.dbGetVPTasks(today.addDay(1), true)!!.size)

        // newFrom makes a task from the plan visit; a new id and done = 1 make it a done task that
        // uses that visit.
        Task.newFrom(visits.single()).copy(id = UUID.randomUUID(), done = 1).dbSave(false)

        // Over today to today + 13, only today + 7 is left: today's visit is used, and today + 14
        // lies outside the window.
        assertEquals(0, VPlan.dbGetVPTasks(today, true)!!.size)
        assertEquals(listOf(today.addDay(7).time + at10),
            VPlan.dbGetVPTasksForVendor(vendorId, today, today.addDay(13), true).map { it.time.time })
    }

    @Test
    fun aPlanTheServerNoLongerSendsIsRemovedAndTheOthersStay() {
        val context = RuntimeEnvironment.getApplication()
        RDatabase.deleteDB(context)
        val today = TimeX.exact.startOfDay
        val since = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(today.time))
        val (kept, dropped) = listOf(UUID.randomUUID(), UUID.randomUUID())
        // Both plans are the same weekly plan starting today; they differ only in id.
        val plans = listOf(kept, dropped).map { RestControl.GPlan(it.toBase64(), "week", null, 7, since, null) }
        val tasks = listOf(kept, dropped).map { RestControl.GPlanTask(UUID.randomUUID().toBase64(), it.toBase64(), UUID.randomUUID().toBase64(), 600, 1, "visit") }
        RDatabase.getInstance(context).saveVisitPlan(today.addDay(-1), today.addDay(40), RestControl.GVisitPlan(plans = plans, tasks = tasks))
        assertEquals(2L, RDatabase.getInstance(context).useSelectCount("VisitPlan"))

        // the next answer holds the kept plan unchanged and no longer the other
        RDatabase.getInstance(context).saveVisitPlan(today.addDay(-1), today.addDay(40), RestControl.GVisitPlan(plans = plans.take(1), tasks = tasks.take(1)))

        // Only the row of the plan the second answer still holds remains.
        assertEquals(1L, RDatabase.getInstance(context).useSelectCount("VisitPlan"))
        // Today's only visit is the kept plan's task, compared by its base64 id.
        assertEquals(listOf(tasks[0].idB64), VPlan.dbGetVPTasks(today, true)!!.map { it.id.toBase64() })
    }
}
