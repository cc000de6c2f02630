/*
 * Defines a route row from the Routes table and the companion queries that read it by time window
 * or by id, plus a generator that fills one day with test routes and tasks. Reads filter on a
 * half-open time range and, unless all is set, skip archived rows. getRoutes puts a placeholder
 * "without a route" entry first whenever it finds any routes, and dbGet falls back to that
 * placeholder for an empty id. saveTestData first clears the day and inserts the routes in one
 * transaction, then writes each route's tasks in a transaction of its own.
 */
package com.renvabex.tochki.entities.routes.todoList.route

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dt
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID

data class Route(val id: UUID, val time: Long, val timeStr: String, val name: String, val comments: String) {

    companion object {

        /**
         * Asks RDatabase's useIsExists about routes whose time lies in the half-open range from
         * since up to but not including till.
         */
        fun isUseRoutes(since: Long, till: Long, all: Boolean): Boolean {

            // Without the IS NULL test, rows whose archive is NULL would be dropped, because
            // comparing NULL with 1 is never true in SQL.
            val sqlWhereAll = if (all) "" else { "AND (archive <> 1 OR archive IS NULL)" }

            return RDatabase.getInstance(MainApplication.context).useIsExists(
                "SELECT time" +
                " FROM Routes " +
                "WHERE time >= ${since}" +
                " AND time < ${till} " +
                sqlWhereAll)
        }

        /**
         * The placeholder has the all-zero UUID and time 0, and it stands for tasks that have no
         * route; its name and comment come from string resources.
         */
        private fun getEmpty() : Route {
            return Route(UUID(0, 0),
                         0,
                         "",
                         MainApplication.context.getString(R.string.without_a_route),
                         MainApplication.context.getString(R.string.comment_tasks_without_a_route))
        }

        fun getRoutes(since: Long, till: Long, all: Boolean) : List<Route> {

            val sqlWhereAll = if (all) "" else { "AND (archive <> 1 OR archive IS NULL)" }

            val vendors = RDatabase.getInstance(MainApplication.context).useList(
                    "SELECT id, time, timeStr, name, comments" +
                        " FROM Routes " +
                        "WHERE time >= ${since}" +
                        " AND time < ${till} " +
                             sqlWhereAll +
                            " ORDER BY time") {
                        // A blob that is null or not 16 bytes long becomes UUID(0, 0), and a NULL
                        // comment becomes an empty string.
                        Route(
                            it.getBlob(0).let { blob -> if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else UUID(0, 0) },
                            it.getLong(1),
                            it.getString(2),
                            it.getString(3),
                            it.getString(4) ?: "")
                    }.toMutableList()

            // The placeholder is added only when at least one route matched, so an empty window
            // gives an empty list rather than a lone placeholder.
            if (vendors.isNotEmpty()) vendors.add(0, getEmpty())

            return vendors
        }

        /**
         * Never returns null: an empty id gives the placeholder, and an id with no matching row
         * gives a route named "<id>" with a not-found comment.
         */
        fun dbGet(id: UUID): Route {

            if (id.isEmpty()) return getEmpty()

            val object1 = RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT id, time, timeStr, name, comments" +
                        "  FROM Routes" +
                        " WHERE id = ${id.toSQLiteString()}") {
                    Route(
                        it.getBlob(0).let { blob -> if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else UUID(0, 0) },
                        it.getLong(1),
                        it.getString(2),
                        it.getString(3),
                        it.getString(4) ?: "")
                }

            return object1 ?: Route(id, 0, "", "<${id}>", MainApplication.context.getString(R.string.value_not_found))
        }

        /**
         * Returns null for an empty id without querying; otherwise it returns whatever useSelect
         * yields for the name column.
         */
        fun dbGetName(id: UUID): String? {

            if (id.isEmpty()) return null

            return RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT name" +
                        "  FROM Routes" +
                        " WHERE id = ${id.toSQLiteString()}") {
                it.getString(0) }

        }

        /**
         * Test routes start at 09:00 on the given day and are 30 minutes apart, so with
         * numberOfRoutes = 3 they fall at 09:00, 09:30 and 10:00.
         */
        fun saveTestData(date: Long, numberOfRoutes: Int, deleteTasksWithEmptyRoute : Boolean) {

            data class TestTask(val id: UUID,
                                val time: Long,
                                val typeId: UUID,
                                val vendorId: UUID,
                                val source: Int,
                                val name: String)

            // 09:00 of the given day
            var time = RTime.startOfDay(date) + 32400000L

            val vel : MutableList<Route> = mutableListOf()

            var routeTime = time

            for (i in 0 until numberOfRoutes) {

                val number : Long = i + 1L

                // Each id is UUID(09:00 millis, number), so a rerun for the same day produces the
                // same ids, and INSERT OR REPLACE overwrites those rows.
                vel.add(Route(
                    UUID(time, number),
                    routeTime,
                    routeTime.dtz,
                    "Маршрут R${number} от ${routeTime.dt}",
                    "Комментарий к маршруту N ${number}"))
                // next route 30 minutes later
                routeTime += 1800000L
            }

            RDatabase.getInstance(MainApplication.context).transaction {

                val start = RTime.startOfDay(date)
                // one day later
                val end = start + 86400000L
                // Both bounds are exclusive, so a row timed exactly at midnight at the start of
                // the day is not deleted.
                execSQL("DELETE FROM Routes WHERE time > $start AND time < $end")
                // When the flag is false, the day's tasks with a NULL routeId are kept.
                if (deleteTasksWithEmptyRoute)
                    execSQL("DELETE FROM Tasks WHERE time > $start AND time < $end")
                else
                    execSQL("DELETE FROM Tasks WHERE time > $start AND time < $end AND (routeId IS NOT NULL)")

                vel.forEach { route ->
                    execSQL("INSERT OR REPLACE INTO Routes (id, time, timeStr, name, comments) " +
                                              "VALUES (?, ?, ?, ?, ?)", arrayOf(
                        route.id.toByteArray(),
                        route.time,
                        route.timeStr,
                        route.name,
                        route.comments))
                }

            }

            val types = TaskType.dbGetList(true).toMutableList()
            // The extra type with the zero id lets random picks give some tasks a zero typeId.
            types.add(TaskType(UUID(0, 0),
                "",
                "",
                null,
                null,
                false,
                null))

            val vendors = Vendor.dbGetList()
            // With no vendors the routes are still saved but no tasks are generated.
            if (vendors.isEmpty()) return

            // The task count per route stays between 5 and 40 and is capped by the vendor count: 3
            // vendors give exactly 3 tasks, and 100 vendors give 5 to 40.
            val min = 5.coerceAtMost(vendors.size)
            val max = 40.coerceAtMost(vendors.size)

            vel.forEachIndexed { i, route ->

                var tasks: MutableList<TestTask> = mutableListOf()

                val numberOfTasks: Int = (min..max).random()

                var iType = 0

                for (j in 0 until numberOfTasks) {

                    // Routes at even indexes pick types at random, while odd ones cycle through
                    // the types in order; iType restarts at 0 for each route, so 3 types give 0,
                    // 1, 2, 0, and so on.
                    val ll: Int = when {
                        i % 2 == 0 -> types.indices.random()
                        else -> {
                            val index = iType % types.size
                            iType++
                            index
                        }
                    }

                    // next task 5 minutes later
                    time += 300000L

                    // time is shared across all routes and keeps advancing, so the first task is
                    // at 09:05 and later routes' tasks continue after the earlier ones. Because
                    // time strictly increases, every task id is unique.
                    val taskId = UUID(time, j + 1L)

                    val testTask = TestTask(
                        taskId,
                        time,
                        types[ll].id,
                        vendors[vendors.indices.random()].id,
                        0,
                        "R${i + 1}: ${j + 1}. Visit at ${time.dt}"
                    )

                    tasks.add(testTask)

                }

                // Each route's tasks are written with source 0 and archive 0 in a separate
                // transaction, after the routes themselves have been committed.
                val rDataBase = RDatabase.getInstance(MainApplication.context)
                rDataBase.transaction {
                    tasks.forEach { task ->
                        //save task to database
                        execSQL("INSERT OR REPLACE INTO Tasks (id, time, routeId, typeId, vendorId, source, name, archive) " +
                                                  "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", arrayOf(
                            task.id.toByteArray(),
                            task.time,
                            route.id.toByteArray(),
                            task.typeId.toByteArray(),
                            task.vendorId.toByteArray(),
                            task.source,
                            task.name,
                            0))
                    }
                }

            }

        }

    }

}
