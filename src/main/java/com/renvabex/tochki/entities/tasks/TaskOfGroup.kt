/*
 * Builds the list of one vendor's tasks for one route and one day, each with its result if there
 * is one. dbGetGroupTasks fills a single mutable list in three passes. First come VPlan tasks, and
 * only when routeId.isEmpty() is true. Next come rows of the Tasks table. Last come Events rows,
 * which either attach an Event to a task already in the list or add a new task flagged isInFuture.
 * The list is then re-flagged for planned tasks and sorted by time, which is why planned, done and
 * event are mutable.
 */
package com.renvabex.tochki.entities.tasks

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.routes.vplan.VPlan
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

// Задание в списке заданий группы.
// Содержит данные задания (task) и результат выполнения (event)
data class TaskOfGroup (
        val id : UUID,                  // идентификатор      ( Tasks.id )
       val plannedDate :  Long,        // время внепланового задания ( VPTask.time ), иначе 0
       val typeId : UUID,              // тип                ( Tasks.typeId )
       val time : Long,                // время задания      ( Tasks.time )
       val name : String,              // название           ( Tasks.name  )
       var planned : Boolean,          // признак, что задание запланировано ( Tasks.source )
       val isInFuture : Boolean,       // признак, что задание найдено только по событию (его не было в списке заданий)
       var done : Int,                 // done == 0 => не выполнено         ( Tasks.done )
       var event:  Event?,             // результат
) {
        /**
         * One Events row read through its task. It is built only in dbGetGroupTasks, and a later
         * event for the same task replaces it.
         */
        data class Event(
                val time: Long,         // время выполнения задания    ( Events.time )
                val comments : String,  // результат  текстовый        ( Events.comments )
                val latLon: LatLon,     // результат  гео             ( Events.lat Events.lon )
                val isFromMT : Boolean, // признак, что у события указан объект   ( Events.objectId не пустой )
                val typeId : UUID,      // тип события ( Events.typeId )
        )
        companion object {

                private const val LOG_TAG = "TaskOfGroup" //---------------------------------------

                /**
                 * Returns the tasks sorted by time. A null vendorId or date gives an empty list
                 * before any database access. Both queries put the ids (through toSQLiteString)
                 * and the day bounds straight into the SQL text.
                 */
                fun dbGetGroupTasks (vendorId: UUID?, routeId: UUID, date: TimeX?) : MutableList<TaskOfGroup> {
                        vendorId ?: return mutableListOf()  // страховка
                        date ?: return mutableListOf()      // страховка
                        // Список заданий
                        val groupTasks : MutableList<TaskOfGroup> =  mutableListOf()

                        // The day is the half-open range from startAt up to, but not including,
                        // endAt: both queries use time >= startAt and time < endAt.
                        val (startAt, endAt) = RTime.startAndEndOfDay(date.time)

                        // Сначала загрузить внеплановые задания в список
                        val vPlan = VPlan.dbGetVPTasks(TimeX.getAsTimeX(startAt), true)
                        // VPlan entries are added only when routeId.isEmpty() is true and the call
                        // returned a list. Each gets the VPlan time as both time and plannedDate,
                        // a zero typeId, its comments as name, planned = true and done = 0.
                        if (routeId.isEmpty()  &&  vPlan != null) {
                                for (t in vPlan) {
                                        if (t.vendorId == vendorId) {
                                                groupTasks.add(TaskOfGroup(
                                                        t.id, t.time.time, UUID(0,0), t.time.time, t.comments, true, false,0, null))
                                        }
                                }
                        }


                        // Задания на день для этого поставщика и маршрута
                         RDatabase.getInstance(MainApplication.context).use {
                                 val c = rawQuery("SELECT id, time, name, source, done, typeId, vpTaskID" +
                                         " FROM Tasks" +
                                         " WHERE time >= $startAt AND time < $endAt" +                 // задания только на день date
                                         " AND archive <> 1" +                                  // без заданий в архиве
                                         " AND vendorId = ${vendorId.toSQLiteString()}" +        // с таким поставщиком
                                         " AND routeId = ${routeId.toSQLiteString()}" +           // c таким маршрутом
                                         " ORDER BY time", null)
                                while (c.moveToNext()) {
                                        // Column indices follow the SELECT order: 0 id, 1 time, 2
                                        // name, 3 source, 4 done, 5 typeId, 6 vpTaskID. Any id
                                        // blob that is null or not exactly 16 bytes becomes
                                        // UUID(0,0).
                                        val done = c.getInt(4)
                                        // Не брать невыполненные внеплановые задания, чтобы не дублировать список
                                        val vTaskId = if (c.isNull(6)  ) UUID(0,0)
                                        else c.getBlob(6).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) }
                                        // A row linked to a VPlan task is skipped while it is not
                                        // done and kept once done. Example: vpTaskID is a valid
                                        // 16-byte id and done is 0, so the row is skipped; with
                                        // done 1 it is added.
                                        if (!vTaskId.isEmpty()  &&  done == 0) continue
                                        groupTasks.add(
                                                TaskOfGroup(
                                                        id          = c.getBlob(0).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) },
                                                        plannedDate = 0,
                                                        typeId      = c.getBlob(5).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) },
                                                        time        = c.getLong(1),
                                                        name        = c.getString(2),
                                                        planned     = c.getInt(3) != 0,
                                                        isInFuture  = false,
                                                        done        = done,
                                                        event       = null
                                                )
                                        )
                                }
                                // The cursor is closed here, before the second query opens another
                                // one.
                                c.close()
                        }

                        // Добавить к заданиям события за день; задания, которых нет в списке, добавить из событий
                        val sql = """
                SELECT t1.time, t2.id, t2.time, t2.name, t1.comments, t1.lat, t1.lon, t2.source, t2.done, t2.typeId, t1.objectId, t1.typeId  
                FROM Events AS t1 LEFT JOIN Tasks AS t2 ON t1.TaskId = t2.id 
                WHERE t1.time >= $startAt AND t1.time < $endAt AND t1.archive = 0 AND t2.done <> 0 AND t2.vendorId = ${vendorId.toSQLiteString()} AND t2.routeId = ${routeId.toSQLiteString()} ORDER BY t1.time
            """.trimIndent()
                            // The context is used only to load the placeholder text for blank
                            // event comments.
                            val appContext = MainApplication.context
                            RDatabase.getInstance(MainApplication.context).use {
                                // Column indices are 0 event time, 1 task id, 2 task time, 3 name,
                                // 4 comments, 5 lat, 6 lon, 7 source, 8 done, 9 task typeId, 10
                                // objectId, 11 event typeId. The WHERE conditions on t2 drop
                                // events without a matching task, so only events of done tasks of
                                // this vendor and route arrive, earliest first.
                                val  cursor = rawQuery(sql, null)
                                while (cursor.moveToNext()) {
                                    // Если в списке заданий нет задания с этим id, то добавляю задание из этого события
                                    val taskId = cursor.getBlob(1).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) }
                                    // Linear search by id over the whole list, so each event costs
                                    // one pass. Several events can match the same task.
                                    var task = groupTasks.firstOrNull { t -> t.id == taskId}
                                    if (task == null ) {
                                        // A task known only through its event: it is marked
                                        // isInFuture = true and takes the task's own time, name,
                                        // source and done from the joined row.
                                        task = TaskOfGroup(
                                                id = taskId,
                                                plannedDate = 0,
                                                typeId = cursor.getBlob(9).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) },
                                                time = cursor.getLong(2),
                                                name = cursor.getString(3),
                                                planned = cursor.getInt(7) != 0,
                                                isInFuture = true,
                                                done = cursor.getInt(8),
                                                event = null,
                                        )
                                        // Adding it to the list lets later events with the same
                                        // task id attach to this entry instead of creating another
                                        // one.
                                        groupTasks.add(task)
                                    }
                                    // Дополняю задание информацией из события
                                    if (task.event != null) Logs.e(LOG_TAG, """show(): replaced event ${task.event}!""")
                                    // Events arrive in ascending time, so when a task has several
                                    // events the latest one stays and each one it replaces is
                                    // logged as an error. Blank comments become the
                                    // without_comment string. isFromMT is true only when objectId
                                    // is a 16-byte blob whose UUID is not empty; a null or
                                    // other-length blob gives false.
                                    task.event = Event(
                                                time        = cursor.getLong(0),
                                                comments    = if (cursor.getString(4).isBlank()) appContext.getString(R.string.without_comment) else  cursor.getString(4),
                                                latLon      = LatLon(cursor.getDouble(5), cursor.getDouble(6)),
                                                isFromMT    = (cursor.getBlob(10).let {if (it != null && it.size == 16) UUIDx.fromBytes(it) else null} ?.isEmpty() == false),
                                                typeId      = cursor.getBlob(11).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) }
                                        )
                                }
                                cursor.close()
                            }

                            // Если в списке есть запланированные задания
                            val isMinTransPresents = groupTasks.any { it.planned }
                            // Re-flagging runs only if at least one task is already planned.
                            // Example: the list holds a planned VPlan task and an unplanned task
                            // whose event has isFromMT = true, so the second task becomes planned.
                            // With no planned task, nothing changes.
                            if (isMinTransPresents) {
                                // Отметить как запланированные задания, у событий которых указан объект
                                groupTasks.filter{ it.event?.isFromMT == true }.forEach {
                                        it.planned = true
                                }
                            }
                            // The final sort by task time merges the three sources. sortBy is
                            // stable, so tasks with equal times keep their insertion order: VPlan
                            // first, then Tasks rows, then event-only tasks.
                            groupTasks.sortBy { t -> t.time }
                            return groupTasks
                        }

                }

        }
