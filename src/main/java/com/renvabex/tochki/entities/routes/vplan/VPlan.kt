package com.renvabex.tochki.entities.routes.vplan

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication.Companion.context
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.isNotEmpty
import kotlin.jvm.internal.Ref
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

class VPlan {

    companion object {

        private const val LOG_TAG = "VPlan"

        /** Take id from DB. */
        private fun dbGetIds(timeSince: TimeX, timeTill: TimeX): List<UUID> {
            val db = RDatabase.getInstance(context)
            // This selects plans overlapping the range, the same way as dbGetChangedTime.
            val sql =
                "SELECT id " +
                    "FROM VisitPlan " +
                    "WHERE since <= ${timeTill.time} " +
                    "AND till >= ${timeSince.time}"

            val idsList = mutableListOf<UUID>()
            db.use(IdReader(sql, arrayOf(), idsList))
            return idsList
        }

        /** Take changed time from DB. */
        fun dbGetChangedTime(since: TimeX, till: TimeX): MutableList<VPlanChangedTime> {
            val db = RDatabase.getInstance(context)
            // This selects plans overlapping [since, till], the plans the server sends for it.
            val sql =
                "SELECT id, changed " +
                    "FROM VisitPlan " +
                    "WHERE since <= ${till.time} " +
                    "AND till >= ${since.time}"
            val result = mutableListOf<VPlanChangedTime>()
            db.use(ChangedTimeReader(sql, arrayOf(), result))
            return result
        }

        /** Delete a part. */
        fun dbDeleteExceptIds(since: TimeX, till: TimeX, exceptIds: List<UUID>) {
            // get ids for plans in db
            var ids = dbGetIds(since, till)

            // remove exceptIds from list
            if (exceptIds.isNotEmpty()) {
                // Plans named in exceptIds are kept; every other plan found for the range is
                // deleted.
                val tmp = mutableListOf<UUID>()
                ids.forEach { id ->
                    if (!exceptIds.contains(id)) tmp += id
                }
                ids = tmp
            }

            // An empty list means nothing to delete. Without this check the statement would get an
            // empty IN list.
            if (ids.isNotEmpty()) {
                // delete others plans
                var idsStr = ""
                ids.forEach { id ->
                    val idStr = id.toSQLiteString() ?: return@forEach
                    if (idsStr.isNotEmpty()) idsStr += ","
                    idsStr += idStr
                }

                val db = RDatabase.getInstance(context)
                // The plans and their tasks are deleted inside one transaction.
                db.transaction(DeleteExceptIdsTransaction(idsStr))
            }
        }

        /*****************************************************************************************
         * visit plan task.
         ******************************************************************************************/

        /** return tasks for date. After return recheck date!
         * @param date - for this date get tasks
         * @param skipUsedTasks - remove used tasks
         * @return mutable list of tasks or NULL if not found Visit plan
         */
        fun dbGetVPTasks(date: TimeX, skipUsedTasks: Boolean): MutableList<VPTask>? {
            // get header for date
            val (dateStart, dateTill) = date.startAndEndOfDay()

            // Only one non-archived plan covering the whole day is used. With no ORDER BY, SQLite
            // picks which one when several match.
            val plan = RDatabase.getInstance(context)
                .useSelect(
                    "SELECT id, since, till, days, name " +
                        "FROM VisitPlan " +
                        "WHERE since <= ${dateStart.time} " +
                        "AND till >= ${dateTill.time} " +
                        "AND archive <> 1 " +
                        "LIMIT 1",
                    null, PlanHeaderReader
                ) ?: return null

            // calc time for date by since (shift of the day in plan, ms)
            val sIS = (dateStart.minus(plan.since.startOfDay) / 86400000L).toInt() % plan.days * 86400000L
            // sIS is the offset of this day within the plan cycle, in ms. With since on day 0,
            // days = 7 and date on day 10, 10 % 7 = 3, so sIS is 3 days and start is day 7, the
            // first day of the current cycle. Only template rows with timeShift in [sIS, sIS + 1
            // day) fall on this date. plan.days must be non-zero, or the modulo throws.
            val start: TimeX = dateStart.minus(sIS)

            // load tasks
            val tasks = mutableListOf<VPTask>()
            RDatabase.getInstance(context)
                .use(VPTaskReader(
                    "SELECT id, planId, vendorId, timeShift, comments " +
                        "FROM TasksOfVisitPlan " +
                        "WHERE planId = ${plan.id.toSQLiteString()} " +
                        "AND timeShift >= ${sIS} " +
                        "AND timeShift < ${86400000L + sIS} " +
                        "ORDER BY timeShift",
                    arrayOf(), tasks, start
                ))

            // Without skipUsedTasks, tasks already done that day are still returned.
            if (!skipUsedTasks) return tasks

            // remove used by vpTaskId: each done task hides one template with its id on the day
            // of its vpTaskTime, so using a template on one date does not hide its other dates.
            RDatabase.getInstance(context)
                .use(VPTaskRemover(
                    "SELECT vpTaskID, vpTaskTime " +
                        "FROM Tasks " +
                        "WHERE time >= ${dateStart.time} " +
                        "AND time < ${dateTill.time} " +
                        "AND done <> 0 " +
                        "AND archive <> 1",
                    arrayOf(), tasks
                ))

            return tasks
        }


        /** return vp tasks for vendor in date interval
         * @param vendorId - for this vendor
         * @param since - in this date
         * @param till - in this date
         * @param removeUsed - if true then after load all remove used.
         * @return list of vp tasks
         */
        fun dbGetVPTasksForVendor(vendorId: UUID, since: TimeX, till: TimeX, removeUsed: Boolean)
            : MutableList<VPTask> {
            // prepare params
            val (start, end) = Pair(since.startOfDay, till.endOfDay)
            // This is the fallback text for templates whose comments are blank.
            val notNamed = context.getString(R.string.task_not_named)

            // get headers for interval (since and till widened to day borders)
            val headers = mutableListOf<VPlanHeader>()
            RDatabase.getInstance(context)
                .use(VendorHeaderReader(
                    "SELECT id, since, till, days, name " +
                        "FROM VisitPlan " +
                        "WHERE since <= ${end.time} " +
                        "AND till >= ${start.time} " +
                        "AND archive <> 1 " +
                        "ORDER BY since",
                    arrayOf(), headers
                ))

            // load tasks. Fill simplify TaskTmpl. TaskTmpl - VPTask with plan header and start date.
            val tmplTasks = mutableListOf<TaskTmpl>()
            // Each template is kept with its plan header, because days and till are needed below
            // to repeat it.
            headers.forEach { header ->
                RDatabase.getInstance(context)
                    .use(VendorTaskTmplReader(
                        "SELECT id, planId, vendorId, timeShift, comments " +
                            "FROM TasksOfVisitPlan " +
                            "WHERE planId = ${header.id.toSQLiteString()} " +
                            "AND vendorId = ${vendorId.toSQLiteString()} " +
                            "ORDER BY timeShift",
                        arrayOf(), tmplTasks, header
                    ))

            }

            // fill simplify tasks
            val result = mutableListOf<VPTask>()
            tmplTasks.forEach { tmpl ->
                // первая дата выполнения
                // since - начало интервала, опоздание при этом идет после since
                // тогда отпимально если начальная дата = since + сдвиг и вычисляется перенос
                var taskDate: TimeX =
                    if (tmpl.vpTask.time > since) tmpl.vpTask.time
                    else {
                        // The jump is a whole number of cycles, so the date keeps its day-of-cycle
                        // and lands strictly after since. With days = 7, a template on day 0 at
                        // 10:00 and since on day 15 at 00:00, the gap is 14 whole days, d = 2 and
                        // taskDate is day 21 at 10:00.
                        val d = ((since.time - tmpl.vpTask.time.time) / 86400000L) /
                            tmpl.plan.days
                        tmpl.vpTask.time.plus((d+1)*tmpl.plan.days*86400000L)
                    }

                // max date plan
                val lastDate = tmpl.plan.till.time.coerceAtMost(till.time).asTimeX

                // The bound is the earlier of plan.till and the raw till; till is not extended to
                // the end of its day here.
                while (taskDate <= lastDate) {
                    result.add(
                        VPTask(
                            tmpl.vpTask.id, tmpl.plan.id, tmpl.vpTask.vendorId,
                            tmpl.vpTask.comments.ifBlank { notNamed }, taskDate
                        )
                    )
                    // plan.days must be positive, or taskDate never advances and the loop does not
                    // end.
                    taskDate = taskDate.addDay(tmpl.plan.days)
                }
            }

            // Removal uses the day-aligned start and end, while the repetition above uses the raw
            // since and till.
            if (removeUsed) {
                // remove used by vpTaskId: every occurrence with the template id on the day of
                // the task's vpTaskTime is dropped.
                RDatabase.getInstance(context)
                    .use(VendorTaskRemover(
                        "SELECT vpTaskID, vpTaskTime " +
                            "FROM Tasks " +
                            "WHERE time >= ${start.time} " +
                            "AND time < ${end.time} " +
                            "AND done <> 0 " +
                            "AND archive <> 1 " +
                            "AND vendorId = ${vendorId.toSQLiteString()}",
                        arrayOf(), result
                    ))

            }

            // Occurrences from several plans and templates are appended per template, so they are
            // sorted by time only at the end.
            if (result.size > 1) {
                result.sortWith(VPTaskTimeComparator())
            }

            return result
        }


        private fun dbRestoreVPTaskTimeInTasksLogE(logMsg: String) {
            Logs.e(LOG_TAG, "dbRestoreVPTaskTimeInTasks: $logMsg")
        }

        /** fill vpTaskTime in Tasks from Events
         */
        fun dbRestoreVPTaskTimeInTasks(since: TimeX) {
            // get last using day
            val timeTill = Task.dbGetLastTimeOfUsed()?.endOfDay ?: return

            // No task was used after since, so there is nothing to restore.
            if (timeTill < since) return

            // get done tasks with vpTaskId and vpTaskTime == 0
            val todoTasks = Ref.ObjectRef<String>().apply { element = "" } // vp tasks ids split by comma
            // The LEFT JOIN gives one row per event. A task with several events yields several
            // entries with the same id, and the last one written in the update wins.
            // Ids may repeat in the comma list; IN tolerates duplicates.
            val tasks = mutableListOf<TaskVPData>()
            RDatabase.getInstance(context)
                .use(VpTaskIdsCollector(
                    "SELECT t1.id, t1.time, t1.vpTaskId, t1.vpTaskTime, t2.time " +
                        "FROM Tasks AS t1 LEFT JOIN Events AS t2 ON t1.id = t2.taskId " +
                        "WHERE t1.time >= ${since.time} " +
                        "AND t1.time <= ${timeTill.time} " +
                        "AND t1.done <> 0 " +
                        "AND t1.vpTaskId IS NOT NULL " +
                        "AND t1.vpTaskTime = 0",
                    arrayOf(), tasks, todoTasks
                ))
            // Without done tasks missing vpTaskTime, the later IN queries are never built.
            if (tasks.isEmpty()) return

            // get distinct plans for tasks
            val plansRef = Ref.ObjectRef<String>().apply { element = "" } // plan ids split by comma
            RDatabase.getInstance(context)
                .use(VpPlanIdsCollector(
                    "SELECT DISTINCT planId " +
                        "FROM TasksOfVisitPlan " +
                        "WHERE id IN (${todoTasks.element})",
                    arrayOf(), plansRef
                ))
            val plans = plansRef.element
            // The templates of these tasks no longer exist, so no time can be computed; this is
            // logged, not thrown.
            if (plans.isEmpty()) {
                dbRestoreVPTaskTimeInTasksLogE(
                    "Not found plans for tasks for set vpTaskTime! " +
                        "Total tasks: ${tasks.size}"
                )
                return
            }

            // get intervals for plans (since and till widened to day borders)
            val vptIntervals = mutableListOf<VisitPlanInterval>()
            RDatabase.getInstance(context)
                .use(VisitPlanIntervalCollector(
                    "SELECT id, since, till, days " +
                        "FROM VisitPlan " +
                        "WHERE id IN ($plans)",
                    arrayOf(), vptIntervals
                ))

            // load vp tasks. Fill simplify VPTasksTimes.
            val vpTasksInPlans = mutableListOf<VPTasksTimes>()
            // One query per plan. vpTime is the first occurrence, the plan start day plus
            // timeShift.
            vptIntervals.forEach { interval ->
                RDatabase.getInstance(context)
                    .use(VPTaskTimeReader(
                        "SELECT id, timeShift " +
                            "FROM TasksOfVisitPlan " +
                            "WHERE planId = ${interval.id.toSQLiteString()} " +
                            "AND id IN (${todoTasks.element})",
                        arrayOf(), vpTasksInPlans, interval
                    ))

            }

            // calc vpTaskTime
            tasks.forEach { it ->
                if (!it.vpTaskId.isNotEmpty) return@forEach
                // time of the event if it exists, else time of the task
                val time = it.eventTime ?: it.time

                // A template id belongs to one plan, so the first match is taken.
                val tp = vpTasksInPlans.firstOrNull { item ->
                    item.vpTaskId == it.vpTaskId
                } ?: run {
                    dbRestoreVPTaskTimeInTasksLogE(
                        "can't get vpTask for it.vpTaskId = ${it.vpTaskId}")
                    return@forEach
                }

                // if task time in interval
                if (tp.plan.since <= time && tp.plan.till >= time) {
                    // number of plan periods from the vp task day to the task day, rounded up
                    val dcv = (time.startOfDay.minus(tp.vpTime.startOfDay)) / 86400000L
                    // days count version
                    val dcvRes: Long =
                        if (dcv < 0) 0
                        else if (dcv % tp.plan.days == 0L) dcv / tp.plan.days
                        else (dcv / tp.plan.days) + 1

                    // The count of periods is rounded up, so the task maps to the occurrence on or
                    // after its own day. With days = 7 and vpTime on day 2, a task on day 10 gives
                    // dcv = 8 and 2 periods, so vpTaskTime is day 16. A task on day 9 gives
                    // exactly 1 period, so day 9. A task before vpTime gives vpTime.
                    val taskVpTaskTime = tp.vpTime.addDay((dcvRes * tp.plan.days).toInt())
                    // An occurrence pushed past plan.till is not stored, and the task keeps 0.
                    if (taskVpTaskTime.isIn(tp.plan.since, tp.plan.till))
                        it.vpTaskTime = taskVpTaskTime
                    else
                        dbRestoreVPTaskTimeInTasksLogE(
                            "can't set vpTaskTime - out of plan interval! " +
                                "task.id = ${it.id}, task.time = ${it.time}, " +
                                "vpTaskTime = $taskVpTaskTime, " +
                                "plan: ${since.periodFlexToZ(timeTill)}"
                        )
                } else
                    dbRestoreVPTaskTimeInTasksLogE(
                        "task time not in plan interval! " +
                            "task.id = ${it.id}, task.time = ${it.time}, " +
                            "plan: ${since.periodFlexToZ(timeTill)}"
                    )
            }

            // fill vpTaskTime. Only entries that got a time are written. The others keep
            // vpTaskTime = 0, so the select above picks them up again on the next call.
            RDatabase.getInstance(context)
                .transaction(VpTaskTimeUpdater(tasks))
        }
    }

    /*****************************************************************************************
     * Simplify data classes
     ******************************************************************************************/

    data class VPlanHeader(val id: UUID, val since: TimeX, val till: TimeX,
                           val days: Int, val name: String)

    /**
     * This holds the changed value as stored in VisitPlan, in the same units as the column.
     */
    data class VPlanChangedTime(val id: UUID, val changedTime: Long)

    /** visit plan task.
     */
    data class VPTask(val id: UUID, val planId: UUID, val vendorId: UUID, val comments: String, val time: TimeX) {

        companion object {
            /** Take vp task from DB
             * @param id - vpTask id and vpTaskId for tasks
             * @param plannedDate - planned date for task
             */
            fun dbGet(id: UUID, plannedDate: Long): VPTask? {
                val task = RDatabase.getInstance(context)
                    .useSelect(
                        "SELECT planId, vendorId, timeShift, comments " +
                            "FROM TasksOfVisitPlan " +
                            "WHERE id = ${id.toSQLiteString()}",
                        null, VPTaskDbDataMapper
                    ) ?: return null

                // A template whose plan row is missing throws instead of returning null, so
                // callers must expect the exception.
                val plan = RDatabase.getInstance(context)
                    .useSelect(
                        "SELECT id, since, till, days, name " +
                            "FROM VisitPlan " +
                            "WHERE id = ${task.planId.toSQLiteString()}",
                        null, VPlanHeaderMapper
                    ) ?: throw IllegalArgumentException(
                        "Not found plan (${task.planId}) for vpTask($id) = $task"
                    )

                val start = plan.since.startOfDay
                val plnTime = plannedDate.asTimeX.startOfDay
                // Here sIS counts days, not ms, and timeShift is not limited to one day. With
                // since on day 0, days = 7 and plannedDate on day 17, sIS = 3, so time is day 14
                // plus timeShift.
                val sIS = (plnTime.minus(start) / 86400000L).toInt() % plan.days
                val time = plnTime.minus(86400000L * sIS).plus(task.timeShift)

                return VPTask(id, task.planId, task.vendorId, task.comments, time)
            }
        }
    }

}
