/*
 * Models one task and keeps its rows in the SQLite Tasks table, building tasks from database
 * cursors, object events or visit-plan tasks. Saving goes through dbSaveList, which writes whole
 * rows in one transaction and resets syncError to 0. netSend picks the rows with changed above
 * zero, no sync error and no archive flag, converts them to RestControl.Task, attaches stored
 * events to done tasks, and hands the list to Net.sendTasks. The handler is retried after a delay
 * on "ERROR_SYNC". Every query goes through the RDatabase singleton obtained from
 * MainApplication.context.
 */
package com.renvabex.tochki.entities.tasks

import android.database.Cursor
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.ObjectEvent
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.routes.vplan.VPlan
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.anyBit
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.maxWithEllipsis
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.toBase64
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

data class Task(
    val id: UUID,
    val routeId: UUID,
    val typeId: UUID,
    val vendorId: UUID,
    val time: Long,
    val duration: Int,
    val name: String,
    val done: Int,
    var source: Int,
    var vpTaskId: UUID,
    var vpTaskTime: Long,
    val archive: Boolean = false,
    var changed: Int,
    var event: Event? = null,//Sent together with the Task. Not stored in the Tasks table
    var zIndexOfRoute: Int = -1//Not stored in DB
) {
    companion object {
        private const val LOG_TAG: String = "Task"

        /**
         * Values stored in source: SOURCE_OWN is what isUnplanned checks for, and SOURCE_PLAN is
         * set whenever a task is linked to a visit-plan task.
         */
        const val SOURCE_OWN = 0
        const val SOURCE_SV = 1
        const val SOURCE_PLAN = 2

        /**
         * Builds a blank own task: all ids are the all-zero UUID except the vendor, a null vendor
         * also becomes the zero UUID, and changed starts at 128.
         */
        fun new(vendorIdForNewTask : UUID?): Task {
            return Task(
                UUID(0L, 0L),
                UUID(0L, 0L),
                UUID(0L, 0L),
                vendorIdForNewTask ?: UUID(0L, 0L),
                0,
                0,
                "",
                0,
                SOURCE_OWN,
                UUID(0L, 0L),
                0,
                false,
                128,
            )
        }

        fun newFrom(objectEvent: ObjectEvent): Task {
            // The event's creation day bounds the visit-plan lookup, so only a plan task of the
            // same vendor on that same day can be linked.
            val dayOfEvent = objectEvent.created.startOfDay
            val dayConclusion = objectEvent.created.endOfDay
            // Only the first matching plan task is used. If there is none, the task stays
            // SOURCE_OWN with a zero vpTaskId and vpTaskTime 0.
            val vptaskFromEvent = VPlan.dbGetVPTasksForVendor(
                objectEvent.vendorId, dayOfEvent, dayConclusion, false
            ).firstOrNull()

            //Task.id = ObjectEvent.id
            return Task(
                objectEvent.id,
                UUID(0L, 0L),
                UUID(0L, 0L),
                objectEvent.vendorId,
                objectEvent.created.time,
                (objectEvent.duration / 1000L).toInt(),
                objectEvent.eventName,
                1,
                if (vptaskFromEvent!=null) SOURCE_PLAN else SOURCE_OWN,
                vptaskFromEvent?.id ?: UUID(0L, 0L),
                vptaskFromEvent?.time?.time ?: 0,
                false,
                128
            )
        }

        /**
         * The task id and vpTaskId are both the plan task's id and vpTaskTime is its time, so
         * isVPDraft returns true for the result unless that id is empty or the time is 0.
         */
        fun newFrom(vpTask: VPlan.VPTask): Task {
            return Task(
                vpTask.id,
                UUID(0L, 0L),
                UUID(0L, 0L),
                vpTask.vendorId,
                vpTask.time.time,
                0,
                vpTask.comments,
                0,
                SOURCE_PLAN,
                vpTask.id,
                vpTask.time.time,
                false,
                128
            )
        }

        /**
         * Column indices must follow the order of DB_FIELDS; note that source (6) comes before
         * name (7). Any id blob that is null or not 16 bytes long becomes the zero UUID. archive
         * is always false and event is not loaded.
         */
        internal fun newFromDB(cursor: Cursor) : Task {
            val id = cursor.getBlob(0)
            val taskUuid = if ((id!=null) && (id.size==16)) UUIDx.fromBytes(id) else UUID(0L, 0L)

            val routeId = cursor.getBlob(1)
            val bb_routeId = if ((routeId!=null) && (routeId.size==16)) UUIDx.fromBytes(routeId) else UUID(0L, 0L)

            val typeId = cursor.getBlob(2)
            val bb_typeId = if ((typeId!=null) && (typeId.size==16)) UUIDx.fromBytes(typeId) else UUID(0L, 0L)

            val vendorId = cursor.getBlob(3)
            val bb_vendorId = if ((vendorId!=null) && (vendorId.size==16)) UUIDx.fromBytes(vendorId) else UUID(0L, 0L)

            val time = cursor.getLong(4)
            val duration = cursor.getInt(5)
            val source = cursor.getInt(6)
            val name = cursor.getString(7)
            val done = cursor.getInt(8)

            val vpTaskId = cursor.getBlob(9)
            val bb_vpTaskId = if ((vpTaskId!=null) && (vpTaskId.size==16)) UUIDx.fromBytes(vpTaskId) else UUID(0L, 0L)

            val vpTaskTime = cursor.getLong(10)
            val changed = cursor.getInt(11)

            return Task(
                taskUuid,
                bb_routeId,
                bb_typeId,
                bb_vendorId,
                time,
                duration,
                name,
                done,
                source,
                bb_vpTaskId,
                vpTaskTime,
                false,
                changed
            )
        }

        /**
         * The column order here is the contract for the indices read in newFromDB. It differs from
         * the column order used by the INSERT in dbSaveList.
         */
        private const val DB_FIELDS =
            "id, routeId, typeId, vendorId, time, duration, source, name, done, vpTaskID, vpTaskTime, changed"

        /**
         * Archived rows are excluded, so an archived task reads as not found.
         */
        fun dbGet(id: UUID): Task? {
            return RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT $DB_FIELDS FROM Tasks WHERE id = ${id.toSQLiteString()} AND archive <> 1 ORDER BY time"
            ) { cursor ->
                newFromDB(cursor)
            }
        }

        /**
         * The window includes since and excludes till, and the result is ordered by time.
         */
        fun dbGetList(vendorId: UUID, since: TimeX, till: TimeX): List<Task> {
            val SQL = "SELECT $DB_FIELDS FROM Tasks WHERE time >= ${since.time} AND time < ${till.time} AND vendorId = ${vendorId.toSQLiteString()} AND archive <> 1 ORDER BY time"
            val tasks = ArrayList<Task>()

            RDatabase.getInstance(MainApplication.context).use {
                val cursor = rawQuery(SQL, null)
                while (cursor.moveToNext()) {
                    tasks.add(newFromDB(cursor))
                }
                cursor.close()
            }

            return tasks
        }

        /**
         * A plannedDate of 0 selects the Tasks table. Any other value builds a fresh, unsaved task
         * from the visit-plan task with that id and date.
         */
        fun dbGet(id: UUID, plannedDate: Long): Task? {
            return if (plannedDate == 0L) {
                dbGet(id)
            } else dbGetFromVPlan(id, plannedDate)
        }

        private fun dbGetFromVPlan(id: UUID, plannedDate: Long): Task? {
            return VPlan.VPTask.dbGet(id, plannedDate)?.let { newFrom(it) }
        }

        /**
         * Expects a non-empty list, because the log line reads first() and last().
         */
        fun dbSaveList(list: List<Task>) {
            val recordsTo: String = if (list.size == 1) {
                list.first().toLogString()
            } else "size = ${list.size}, [0]:${list.first().toLogString()} .. [${list.lastIndex}]:${list.last().toLogString()}"
            Logs.i(LOG_TAG, "dbSave: $recordsTo")

            // One compiled statement is reused for every row inside one transaction. INSERT OR
            // REPLACE replaces any row that conflicts on a unique key.
            RDatabase.getInstance(MainApplication.context).transaction {
                val statement = compileStatement(
                    "INSERT OR REPLACE INTO Tasks"
                            + " (id, routeId, typeId, vendorId, time, duration, name, done, source, vpTaskId, vpTaskTime, archive, changed, syncError) VALUES"
                            + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                )

                for (task in list) {
                    statement.bindUUID(1, task.id)
                    statement.bindUUID(2, task.routeId)
                    statement.bindUUID(3, task.typeId)
                    statement.bindUUID(4, task.vendorId)
                    statement.bindLong(5, task.time)
                    statement.bindLong(6, task.duration.toLong())
                    statement.bindString(7, task.name)
                    statement.bindLong(8, task.done.toLong())
                    statement.bindLong(9, task.source.toLong())
                    statement.bindUUID(10, task.vpTaskId)
                    statement.bindLong(11, task.vpTaskTime)
                    statement.bindLong(12, if (task.archive) 1 else 0)
                    statement.bindLong(13, task.changed.toLong())
                    // Every save clears syncError, so a row that previously failed to send becomes
                    // eligible for netSend again.
                    statement.bindLong(14, 0)//syncError
                    statement.executeInsert()
                }
                statement.close()
            }
        }

        /**
         * Returns an offset in milliseconds from the start of the day, not an absolute time.
         */
        fun getRecommendedTimeForNewTask(time: Long): Long {
            val startingTime = 9
            val startOfDay = RTime.startOfDay(time)

            // On the same day as RTime.exact, the current offset into that day is returned and the
            // database is not queried.
            if (RTime.startOfDay(time) == RTime.startOfDay(RTime.exact) ) {
                val exact = RTime.exact
                return exact - RTime.startOfDay(exact)
            }

            // Counts every row in Tasks for that day, whatever the vendor or archive flag.
            val SQL = "SELECT count(*) FROM Tasks" +
                    " WHERE time >= $startOfDay AND time < ${startOfDay + 86400000}"

            val maxTasksCount = RDatabase.getInstance(MainApplication.context).useSelect(
                SQL
            ) { cursor ->
                cursor.getInt(0)
            } ?: 0

            var timeInterval = 30
            // Slots start at 9:00, 30 minutes apart: with 20 tasks, 540 + 20*30 = 1140 minutes, so
            // the result is 19:00.
            var countTimeInMin = startingTime * 60 + maxTasksCount * timeInterval

            //Shrink the interval between tasks until the last one fits before 22:00
            while (countTimeInMin > 22 * 60) {
                // With 30 tasks, 540 + 900 = 1440 > 1320, so the interval halves to 15 and gives
                // 990 minutes (16:30). With 60 tasks, 15/2 = 7 is not a multiple of 5, so 5 is
                // subtracted instead: 540 + 600 = 1140. The loop always ends, because the interval
                // can fall to 0, which gives 540.
                var divisibleInterval = timeInterval / 2
                countTimeInMin =
                    if (divisibleInterval % 5 == 0) {
                        timeInterval = divisibleInterval
                        startingTime * 60 + maxTasksCount * timeInterval
                    } else {
                        if (timeInterval > 5 ) {
                            timeInterval -= 5
                        } else {
                            timeInterval--
                        }
                        startingTime * 60 + maxTasksCount * timeInterval
                    }
            }

            return countTimeInMin * 60 * 1000L
        }

        /**
         * Finds an unfinished task linked to the plan task whose planned time falls on the same
         * day as forTime. A blob of the wrong size yields the zero UUID rather than null.
         */
        fun getIdOfNotDoneTaskOfVisitPlanToRestore(vpTaskId: UUID, forTime: TimeX): UUID? {
            val (startOfDay, endOfDay) = forTime.startAndEndOfDay()
            val SQL = "SELECT id FROM Tasks" +
                    " WHERE vpTaskID = ${vpTaskId.toSQLiteString()}" +
                    " AND done = 0" +
                    " AND vpTaskTime >= ${startOfDay.time} AND vpTaskTime < ${endOfDay.time}" +
                    " LIMIT 1"

            return RDatabase.getInstance(MainApplication.context).useSelect(
                SQL
            ) { cursor ->
                val id = cursor.getBlob(0)
                if ((id!=null) && (id.size==16)) UUIDx.fromBytes(id) else UUID(0L, 0L)
            }
        }

        /**
         * An empty send list calls handler at once. If Net.canSendTasks() is false, the method
         * returns without calling handler.
         */
        fun netSend(ignoreVendorChanged: Boolean, handler: () -> Unit) {
            val list = dbGetListForSendToServer(ignoreVendorChanged = ignoreVendorChanged)
            if (list.isEmpty()) {//Nothing to send
                handler()
                return
            }

            if (!Net.canSendTasks()) {
                Logs.w(LOG_TAG, "netSend(ignoreVendorChanged = $ignoreVendorChanged): size = ${list.size} - already sending!")
                return
            }
            Logs.i(LOG_TAG, "netSend(ignoreVendorChanged = $ignoreVendorChanged): size = ${list.size} ")

            // A null result means success and calls handler. "ERROR_SYNC" rereads the database and
            // retries after 3 seconds, without limit. Any other non-null result ends the call
            // without calling handler.
            Net.sendTasks(list, handler = {
                if (it == null)
                    handler()
                else
                    if (it == "ERROR_SYNC")
                        runDelayed(3000L) { netSend(ignoreVendorChanged, handler) }
            })
        }

        private fun dbGetListForSendToServer(ignoreVendorChanged: Boolean = false): List<RestControl.Task> {
            val tasks = ArrayList<RestControl.Task>()

            // The LEFT JOIN brings in the vendor row's changed value (column 10), so tasks whose
            // vendor has no row are still selected.
            val SQL = "SELECT t1.id, t1.vendorId, t1.time, t1.duration, t1.name, t1.done, t1.source, t1.routeId, t1.typeId, t1.vpTaskId, t2.changed" +
                " FROM Tasks AS t1 LEFT JOIN Vendors AS t2 ON t1.vendorId = t2.id" +
                " WHERE t1.changed > 0 AND t1.archive <> 1 AND t1.syncError = 0" +
                " ORDER by t1.time"

            RDatabase.getInstance(MainApplication.context).use {
                val cursor = rawQuery(SQL, null)

                while (cursor.moveToNext()) {
                    // When ignoreVendorChanged is false, a task is skipped if anyBit(1) holds for
                    // its vendor's changed value.
                    if (ignoreVendorChanged || !cursor.getInt(10).anyBit(1))
                        tasks.add(
                            cursor.getBlob(0).let { id ->

                                val taskUuid = if ((id != null) && (id.size == 16)) UUIDx.fromBytes(id) else UUID(0L, 0L)

                                val vendorBlob = cursor.getBlob(1)
                                // Vendor, route, type and plan-task ids that are all-zero, null or
                                // not 16 bytes long are sent as null instead of as an encoded zero
                                // UUID.
                                val vendorUuid = (if ((vendorBlob != null) && (vendorBlob.size == 16)) UUIDx.fromBytes(vendorBlob) else null)
                                    ?.takeIf { !it.isEmpty() }

                                val time = cursor.getLong(2)
                                RestControl.Task(
                                    taskUuid,
                                    taskUuid.toBase64(),
                                    cursor.getBlob(7).let { routeId ->
                                        if ((routeId != null) && (routeId.size == 16)) {
                                            UUIDx.fromBytes(routeId).takeIf { !it.isEmpty() } //!it.isEmpty() <= NULL, if routeId is undeniably EMPTY but not NULL
                                        } else null
                                    }?.let { rt ->
                                        rt.toBase64()
                                    },
                                    vendorUuid,
                                    vendorUuid?.toBase64(),
                                    time,
                                    RTime.dateTimeInRFC3339WithMillisAndTimezone(time),
                                    cursor.getBlob(8).let { typeId ->
                                        if ((typeId != null) && (typeId.size == 16)) {
                                            UUIDx.fromBytes(typeId).takeIf { !it.isEmpty() } //!it.isEmpty() <= NULL, if typeId is undeniably EMPTY but not NULL
                                        } else null
                                    }?.let { tpid ->
                                        tpid.toBase64()
                                    },
                                    cursor.getInt(3),
                                    cursor.getInt(5) != 0,
                                    cursor.getInt(5),
                                    false,
                                    cursor.getString(4).ifBlank { MainApplication.context.getString(R.string.task_not_named) },
                                    cursor.getInt(6),
                                    cursor.getBlob(9).let { vpTaskId ->
                                        if ((vpTaskId != null) && (vpTaskId.size == 16)) {
                                            UUIDx.fromBytes(vpTaskId).takeIf { !it.isEmpty() } //!it.isEmpty() <= NULL, if vpTaskId is undeniably EMPTY but not NULL
                                        } else null
                                    }?.let { vptd ->
                                        vptd.toBase64()
                                    },
                                )
                            }
                        )
                }

                cursor.close()
            }

            // Events are loaded after the cursor is closed, and only for done tasks, so they
            // travel with the task in the same request.
            for (task in tasks) {
                if (task.done) {
                    //if task done then load event and send it at once:
                    task.event = Event.dbGetForSend(task.idUUID)
                }
            }

            return tasks
        }

        /**
         * Counts non-archived rows whose syncError is nonzero; 0 is returned as the default.
         */
        fun numberWithErrorsOfSend(): Int {
            return RDatabase.getInstance(MainApplication.context).useSelectDef(
                0,
                "SELECT count(*) FROM Tasks WHERE syncError <> 0 AND archive = 0"
            ) { cursor ->
                cursor.getInt(0)
            }
        }

        /**
         * Only positive syncError values are cleared, while the counts logged before and after
         * include any nonzero value.
         */
        fun netSendAllDebug() {
            val count1 = numberWithErrorsOfSend()
            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("UPDATE Tasks SET syncError = 0 WHERE syncError > 0")
            }

            // Sends with ignoreVendorChanged = true, so the vendor-changed filter in
            // dbGetListForSendToServer is bypassed.
            return netSend(ignoreVendorChanged = true) {
                Logs.i(LOG_TAG, "netSendAllDebug() finished. With errors before / after: $count1 / ${numberWithErrorsOfSend()}")
            }
        }

        /**
         * Returns the time of the latest done task, treating a NULL archive as not archived.
         */
        fun dbGetLastTimeOfUsed(): TimeX? {
            return RDatabase.getInstance(MainApplication.context)
                .useSelect("SELECT time FROM Tasks WHERE done <> 0 AND (archive <> 1 OR archive is NULL) ORDER BY TIME DESC LIMIT 1") { cursor ->
                    TimeX.getAsTimeX(cursor.getLong(0))
            }
        }

    }

    /**
     * Sets bit 1 of changed so that netSend picks the row up. When the id is empty, the flag
     * decides between logging and throwing IllegalArgumentException. If the flag allows it, the
     * row is still written with the zero id.
     */
    fun dbSave(isEmptyVendorAllowed: Boolean) {
        changed = changed or 1
        if (id.isEmpty()) {
            val warn = "dbSave: empty id! name: \"$name\", time: $time (${RTime.toStringDebugDetailed(time)}), done: $done, changed: $changed"
            if (!isEmptyVendorAllowed) {
                Logs.eSave(LOG_TAG, warn)
                throw IllegalArgumentException(warn)
            } else Logs.w(LOG_TAG, warn)
        }
        dbSaveList(listOf(this))
    }

    fun isUnplanned(): Boolean {
        return source == SOURCE_OWN
    }

    /**
     * True for tasks made by newFrom(vpTask): the id matches the linked plan task and a planned
     * time is set.
     */
    fun isVPDraft(): Boolean {
        return id.isNotEmpty && id == vpTaskId && vpTaskTime != 0L
    }

    fun toLogString(): String {
        // The name is cut to at most 50 characters with an ellipsis, which keeps the log lines
        // from dbSaveList short.
        return "Task(id = $id, vendorId = $vendorId, time = ${time.dtz}, name = ${name.maxWithEllipsis(50)}, source = $source)"
    }
}
