/*
 * Builds the list of task rows shown for one day and one route by merging three database reads
 * into TaskV rows: pre-planned visits, the day's tasks, and the events recorded against tasks.
 * After the merge it fills in vendor details and sorts the rows. updateListForDay does all this in
 * a temporary list and computes a DiffUtil result against the current list through
 * TaskDiffCallback. Only then does it replace mList, so the returned diff matches the new
 * contents. Depending on Settings.Tasks.groupByClient, tasks of one vendor collapse into a single
 * group row, and doneGroupList collects each task's done state for the group icon.
 */
package com.renvabex.tochki.entities.routes.todoList

import androidx.recyclerview.widget.DiffUtil
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.routes.vplan.VPlan
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.toStringTimeHHMM
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.firstWords
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.log.Logs
import java.util.UUID

class TasksAndEvents {

    companion object {
        val LOG_TAG = className(Companion)

        /**
         * Counts distinct vendorId values among non-archived events in [since, till) whose joined
         * task is also not archived. Because the filter tests t2 columns, events without a
         * matching task drop out despite the LEFT JOIN. An empty routeId also accepts tasks with a
         * NULL routeId.
         */
        private fun dbGetNumberOfFact(since: Long, till: Long, routeId: UUID) : Int {
            val dbSQL = "SELECT count(*) FROM (" +
                    "SELECT t2.vendorId FROM Events AS t1 LEFT JOIN Tasks AS t2 ON t1.taskId = t2.id " +
                    "WHERE t1.time >= $since AND t1.time < $till AND t1.archive <> 1 AND t2.archive <> 1 AND " +
                    (if (routeId.isEmpty()) "(t2.routeId = ${routeId.toSQLiteString()} OR t2.routeId is NULL)" else "t2.routeId = ${routeId.toSQLiteString()}") +
                    " GROUP BY t2.vendorId)"

            // The single row of count(*) over the grouped subquery is read from column 0.
            return RDatabase.getInstance(MainApplication.context).useSelectDef(0, dbSQL) {
                it.getInt(0)
            }
        }
    }

    /**
     * One recorded event on a task: name comes from the joined task, value from the event comment
     * or a placeholder, and a 0.0 coordinate is treated as no position by getMarkersData.
     */
    data class EventV(
        val time: Long,
        val name: String,
        val value: String,
        val lat: Double,
        val lon: Double) {}

    /**
     * One displayed row, either a single task or a vendor group. updateListForDay mutates it in
     * place while building, and the vendor fields start empty or 0.0 until the Vendors query fills
     * them.
     */
    data class TaskV(var time: Long,
        var typeId: UUID,
        var vendorId: UUID,
        var vendorName: String,
        var vendorAddress: String,
        var vendorLat: Double,
        var vendorLon: Double,
        var isGroup: Boolean,
        var isInFuture: Boolean,
        var done: Int,
        var doneGroupList: MutableList<Int>? = null,
        var plannedDate: Long,
        var planned: Boolean,
        var events: MutableList<EventV>?,
        var taskId: UUID? = null,
        var sortTime: TimeX,
        var dynDistance: Long = 0,
        var dynDistanceIsActual: Boolean = true) {

        /**
         * Builds up to two map markers. The event marker uses the first event with both
         * coordinates non-zero. The vendor marker appears only when the vendor has non-zero
         * coordinates, and it is VendorChecked when events is non-null; with onlyForVendor true at
         * most the vendor marker is returned.
         */
        fun getMarkersData(onlyForVendor: Boolean) : List<MarkerData> {
            val res = ArrayList<MarkerData>()
            if (!onlyForVendor) {
                events?.firstOrNull { it.lat != 0.0 && it.lon != 0.0 }?.let {
                    res.add(MarkerData(LatLon(it.lat, it.lon),
                        MarkerData.Type.Event,
                        "${it.time.toStringTimeHHMM()} - ${it.name.firstWords(4, 30)}\n⸻\n${vendorName.firstWords(3, 30)}"))
                }
            }
            if (vendorLat != 0.0 && vendorLon != 0.0) {
                res.add(MarkerData(LatLon(vendorLat, vendorLon), if (events != null) MarkerData.Type.VendorChecked else MarkerData.Type.Vendor, "$vendorName\n$vendorAddress"))
            }
            return res
        }

        /**
         * Tallies the done values of a group by indexing doneStatistics with each entry, so every
         * entry must be 0, 1 or 2. For example, [0,1,1] gives [1,2,0], which is neither uniform
         * nor mixed done/cancel, so ic_folder_done_partial is returned.
         */
        val groupDoneIcon: Int get() {
            doneGroupList?.let {
                val cnt = it.count()
                if (cnt == 0) return R.drawable.ic_folder
                val doneStatistics = arrayOf(0, 0, 0)
                it.forEach {
                    doneStatistics[it]++
                }
                if (doneStatistics[0] == cnt) return R.drawable.ic_folder
                if (doneStatistics[1] == cnt) return R.drawable.ic_folder_done
                if (doneStatistics[2] == cnt) return R.drawable.ic_folder_cancel

                // Reached only when the values are not all equal. Any mix containing both 1 and 2
                // wins over a partial icon, and [0,2] falls through to ic_folder_cancel_partial.
                if (doneStatistics[1] != 0 && doneStatistics[2] != 0) return R.drawable.ic_folder_done_cancel
                if (doneStatistics[1] != 0) return R.drawable.ic_folder_done_partial
                return R.drawable.ic_folder_cancel_partial
            }
            // A null doneGroupList means the row never became a group with tracked states.
            return R.drawable.ic_folder
        }
    }

    data class MarkerData(
        val latLon: LatLon,
        val type: Type,
        val text: String
    ) {
        enum class Type {
            Event,
            Vendor,
            VendorChecked}
    }

    /**
     * Rows currently shown; replaced as a whole at the end of each updateListForDay call.
     */
    private val mList = ArrayList<TaskV>()
    /**
     * Number of distinct vendors with events in the last loaded day, taken from dbGetNumberOfFact.
     */
    private var mNumberOfFact = 0
    /**
     * Plan entries and planned tasks counted during the last update, including those merged into
     * groups.
     */
    private var mNumberOfPlanned = 0
    val numberOfPlanned get() = mNumberOfPlanned

    operator fun get(index: Int): TaskV = mList[index]
    /**
     * For an empty list lastIndex is -1, so the range is 0..-1 and iterates nothing.
     */
    val range: IntRange get() = IntRange(0, mList.lastIndex)
    val size: Int get() = mList.size
    fun isEmpty() = mList.isEmpty()
    fun isNotEmpty() = mList.isNotEmpty()

    private var firstTaskIndex = 0

    /**
     * Compares the two lists position by position. Items at different positions are never the
     * same, so DiffUtil reports no moves, and a reorder shows up as changes or removes and
     * inserts.
     */
    internal class TaskDiffCallback(private val oldList: List<TaskV>, private val newList: List<TaskV>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        // при изменении размера последний элемент считается другим
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Otherwise identity equals full content equality, so an edited row is reported as
            // removed and inserted rather than changed. For example, old size 5 and new size 6
            // make position 4 differ regardless of its contents.
            return if (oldItemPosition == newItemPosition && oldItemPosition == oldListSize-1 && oldListSize != newListSize) false else areContentsTheSame(oldItemPosition, newItemPosition)
        }

        // сравниваются элементы на одной позиции по отображаемым полям
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (oldItemPosition != newItemPosition) return false
            val oldTask : TaskV = oldList[oldItemPosition]
            val newTask : TaskV = newList[newItemPosition]
            // Events are compared only by count, and planned, plannedDate and doneGroupList are
            // not compared, so changes limited to those fields produce no update.
            return oldTask.taskId == newTask.taskId &&
                    oldTask.events?.size == newTask.events?.size &&
                    oldTask.done == newTask.done &&
                    oldTask.vendorId == newTask.vendorId &&
                    oldTask.typeId == newTask.typeId &&
                    oldTask.vendorName == newTask.vendorName &&
                    oldTask.vendorAddress == newTask.vendorAddress &&
                    oldTask.isGroup == newTask.isGroup &&
                    oldTask.isInFuture == newTask.isInFuture &&
                    oldTask.vendorLat == newTask.vendorLat &&
                    oldTask.vendorLon == newTask.vendorLon &&
                    oldTask.sortTime == newTask.sortTime &&
                    oldTask.dynDistance == newTask.dynDistance &&
                    oldTask.dynDistanceIsActual == newTask.dynDistanceIsActual
        }
    }

    /**
     * Rebuilds the rows for the day containing timeOfDay in these steps: plan entries, the day's
     * tasks, events, vendor details, sorting, and finally the diff against the previous list,
     * which the caller dispatches to the adapter.
     */
    fun updateListForDay(timeOfDay: TimeX, routeId: UUID) : DiffUtil.DiffResult {

        // dayTime is the inclusive start and nextDayTime the exclusive end used by every query
        // below.
        val (dayTime, nextDayTime) = RTime.startAndEndOfDay(timeOfDay.time)

        val tmpListView = arrayListOf<TaskV>()

        firstTaskIndex = 0
        mNumberOfPlanned = 0

        // An empty routeId stands for tasks without a route, so it also matches NULL. The T2
        // variant is the same filter for the joined query.
        val routeIdSQL = if (routeId.isEmpty()) "(routeId = ${routeId.toSQLiteString()} OR routeId is NULL)" else "routeId = ${routeId.toSQLiteString()}";
        val routeIdSQLT2 = if (routeId.isEmpty()) "(t2.routeId = ${routeId.toSQLiteString()} OR t2.routeId is NULL)" else "t2.routeId = ${routeId.toSQLiteString()}";

        // заранее запланированные (только без маршрута)
        val vpTasks = if (routeId.isNotEmpty) null else VPlan.dbGetVPTasks(TimeX.getAsTimeX(dayTime), true)
        // Each plan entry either adds a planned row or, when grouping applies, turns the existing
        // row of the same vendor into a group. Grouping here is on unless the setting is
        // explicitly false, while the events loop below requires isTrue().
        vpTasks?.forEach { vpTask ->
            val taskId = vpTask.id
            val vendorId = vpTask.vendorId
            if (vendorId.isEmpty()) Logs.i(LOG_TAG, "Empty vendorId in plan for time = ${vpTask.time.time}")
            val groupIdx =
                if (!Settings.Tasks.groupByClient.isFalse() && !vendorId.isEmpty()) tmpListView.indexOfFirst { it.vendorId == vendorId }
                else -1

            if (groupIdx == -1) {
                //planned = true; isGroup там false

                tmpListView.add(
                    TaskV(
                        vpTask.time.time,
                        UUID(0, 0),
                        vendorId,
                        "",
                        "",
                        0.0,
                        0.0,
                        false,
                        false,
                        0,
                        plannedDate = vpTask.time.time,
                        planned = true,
                        events = null,
                        taskId = taskId,
                        sortTime = vpTask.time
                    )
                )
            } else {
                // Creates an empty doneGroupList without recording any done state, so a group
                // formed only from plan entries shows the plain folder icon.
                with(tmpListView[groupIdx]) {
                    isGroup = true
                    if (!planned) planned = true
                    if (doneGroupList == null) {
                        doneGroupList = mutableListOf()
                    }
                }
            }
            // Counted for every plan entry, whether merged or added.
            mNumberOfPlanned++
        }

        // дела за день
        val dbSQL = "SELECT id, time, typeId, vendorId, source, done, vpTaskID, vpTaskTime FROM Tasks WHERE time >= $dayTime AND time < $nextDayTime AND archive <> 1 AND $routeIdSQL ORDER BY time"

        RDatabase.getInstance(MainApplication.context).use {
            val cursor = rawQuery(dbSQL, null)
            while (cursor.moveToNext()) {
                // Only 16-byte blobs are decoded; NULL or other sizes become the all-zero UUID
                // that isEmpty checks elsewhere.
                val taskId = cursor.getBlob(0)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0)
                val vendorId = cursor.getBlob(3)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0)
                if (vendorId.isEmpty()) Logs.i(LOG_TAG, "Empty vendorId in table Tasks for time = ${cursor.getLong(1)}")
                // A non-zero source column marks the task as planned.
                val planned = cursor.getInt(4) != 0
                val done = cursor.getInt(5)
                val vpTaskId = cursor.getBlob(6)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0)
                // невыполненные дела из плана уже добавлены выше
                if (!vpTaskId.isEmpty() && done == 0) continue

                // Rows are matched by vendor, so a task joins the first row of its vendor, which
                // can be a plan row added above.
                val groupIdx =
                    if (!Settings.Tasks.groupByClient.isFalse() && !vendorId.isEmpty()) tmpListView.indexOfFirst { it.vendorId == vendorId }
                    else -1

                if (groupIdx == -1) {
                    tmpListView.add(
                        TaskV(
                            cursor.getLong(1),
                            cursor.getBlob(2)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0),
                            vendorId,
                            "",
                            "",
                            0.0,
                            0.0,
                            false,
                            false,
                            done,
                            plannedDate = 0,
                            planned = planned,
                            events = null,
                            taskId = taskId,
                            sortTime = if (Settings.Tasks.sortMode.value == "plan") (TimeX.getAsTimeX(cursor.getLong(7))
                                .let { if (it.isNotEmpty()) it else TimeX.getAsTimeX(cursor.getLong(1)) })
                            else TimeX.getAsTimeX(cursor.getLong(1))
                        ).apply {
                            // In plan mode an unplanned task is pushed one day later so it sorts
                            // after all planned rows. For example, an unplanned task at 09:00
                            // sorts as 09:00 next day, behind a planned task at 10:00.
                            sortTime = if (Settings.Tasks.sortMode.value == "plan" && !planned) sortTime.addDay() else sortTime
                        }
                    )
                } else {
                    // When a row first becomes a group, its own done value is recorded before the
                    // new one, and negative values are clamped to 0. For example, a row with done
                    // 1 joined by a task with done 2 gives [1,2] and the done_cancel icon.
                    with(tmpListView[groupIdx]) {
                        isGroup = true
                        if (planned && !this.planned) this.planned = true
                        if (this.doneGroupList == null) {
                            this.doneGroupList = mutableListOf()
                            this.doneGroupList!!.add(if (this.done >= 0) this.done else 0)
                        }
                        this.doneGroupList!!.add(if (done >= 0) done else 0)

                        // у группы тип дела сбрасывается
                        val typeId = UUID(0, 0)
                        this.typeId = typeId
                        // при сортировке по плану неплановым делам добавляется день

                        sortTime = if (Settings.Tasks.sortMode.value == "plan") (TimeX.getAsTimeX(cursor.getLong(7)).let { if (it.isNotEmpty()) it else TimeX.getAsTimeX(cursor.getLong(1))}
                        ) else TimeX.getAsTimeX(cursor.getLong(1))
                        sortTime = if (Settings.Tasks.sortMode.value == "plan" && !planned) sortTime.addDay() else sortTime
                    }
                }
                // Counts only planned tasks, merged or not.
                if (planned) {
                    mNumberOfPlanned++
                }
            }
            cursor.close()
        }

        // Counted separately from the rows, so it reflects distinct vendors rather than the number
        // of rows.
        mNumberOfFact = dbGetNumberOfFact(dayTime, nextDayTime, routeId)

        // события
        val dbSQLFact = """
                    SELECT t1.time, t2.id, t2.vendorId, t2.time, t2.name, t1.comments, t1.lat, t1.lon, t2.typeId, t2.done 
                    FROM Events AS t1 LEFT JOIN Tasks AS t2 ON t1.TaskId = t2.id 
                    WHERE t1.time >= $dayTime AND t1.time < $nextDayTime AND t1.archive = 0 AND t2.done <> 0 AND $routeIdSQLT2 ORDER BY t1.time
                """.trimIndent()

        RDatabase.getInstance(MainApplication.context).use {
            val cursor = rawQuery(dbSQLFact, null)
            while (cursor.moveToNext()) {
                var taskV: TaskV?
                val eventId = cursor.getBlob(1)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0)
                val vendorId = cursor.getBlob(2)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0)
                val done = cursor.getInt(9)

                // With grouping on and a known vendor, the event attaches to any row of that
                // vendor; otherwise it attaches only to the row of its own task.
                taskV = if (Settings.Tasks.groupByClient.isTrue())
                    if (vendorId.isEmpty())
                        tmpListView.firstOrNull {it.taskId == eventId }
                    else tmpListView.firstOrNull {it.vendorId == vendorId }
                else tmpListView.firstOrNull {it.taskId == eventId }

                // A second event on the same row under grouping marks the row as a group even if
                // it came from one task.
                if (taskV != null && Settings.Tasks.groupByClient.isTrue() && taskV.events != null && taskV.events!!.size >= 1) {
                    taskV.isGroup = true
                }
                if (taskV == null) {
                    // An event without a matching row gets a new unplanned row marked isInFuture.
                    // In plan mode it sorts by task time, otherwise by event time.
                    taskV = TaskV(
                        cursor.getLong(3),
                        cursor.getBlob(8)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0),
                        vendorId,
                        "",
                        "",
                        0.0,
                        0.0,
                        false,
                        true,
                        done,
                        plannedDate = 0,
                        planned = false,
                        events = null,
                        taskId = eventId,
                        sortTime = if (Settings.Tasks.sortMode.value == "plan") TimeX.getAsTimeX(cursor.getLong(3)) else TimeX.getAsTimeX(cursor.getLong(0))
                    )
                    tmpListView.add(taskV)
                }
                if (taskV.events == null) taskV.events = arrayListOf()
                val event = EventV(
                    cursor.getLong(0),
                    cursor.getString(4),
                    cursor.getString(5).let {
                        // A blank comment is shown as the localized without_comment text.
                        if (it.isBlank()) MainApplication.context.getString(R.string.without_comment) else it
                    },
                    cursor.getDouble(6),
                    cursor.getDouble(7)
                )
                taskV.events!!.add(event)

                // при сортировке по факту время сортировки равно времени события
                if (Settings.Tasks.sortMode.value == "fact") {
                    // Events are time-ordered, so the row ends up sorted by its latest event.
                    taskV.sortTime = TimeX.getAsTimeX(event.time)
                }

                // если это событие от дела без клиента, то в качестве имени клиента используется комментарий к событию
                if (vendorId.isEmpty()) {
                    // For a task without a vendor, the last processed event's comment becomes the
                    // displayed name.
                    taskV.vendorName = cursor.getString(5).let { if (it.isBlank()) MainApplication.context.getString(R.string.not_specified) else it}
                }
            }
            cursor.close()
        }

        // информация о клиенте
        var vendorsForRequestLine = ""
        // Collects SQL literals of all non-empty vendor ids into one comma-separated IN list;
        // repeated vendors appear more than once.
        tmpListView.forEach {
            val vendorIdSQL = if (it.vendorId.isEmpty()) null else it.vendorId.toSQLiteString()

            vendorIdSQL?.let {
                vendorsForRequestLine = if (vendorsForRequestLine.isEmpty()) vendorIdSQL else "${vendorsForRequestLine},${vendorIdSQL}"
            }
        }

        val dbSQLVendors = "SELECT id, name, address, lat, lon FROM Vendors WHERE id IN ($vendorsForRequestLine)"


        RDatabase.getInstance(MainApplication.context).use {
            val cursor = rawQuery(dbSQLVendors, null)
            while (cursor.moveToNext()) {
                val vendorId = cursor.getBlob(0)?.let { if (it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) } ?: UUID(0,0)
                // One vendor row updates every task row with that vendor, including groups and
                // event-created rows.
                tmpListView.forEach {
                    if (it.vendorId == vendorId) {
                        it.vendorName = cursor.getString(1) ?: ""
                        it.vendorAddress = cursor.getString(2) ?: ""
                        it.vendorLat = cursor.getDouble(3)
                        it.vendorLon = cursor.getDouble(4)
                    }
                }
            }
            cursor.close()
        }

        // Vendor.updateDistancesForTasks is called with the list before the sort that reads
        // dynDistance.
        if (Settings.Tasks.sortMode.value == "distance")  {
            Vendor.updateDistancesForTasks(tmpListView)

            if (tmpListView.size > 1) tmpListView.sortBy {
                // The distance is zero-padded to ten characters so that text order matches numeric
                // order, and ties fall back to name, then address. For example, 1234 becomes
                // 0000001234, which sorts before 0000012000.
                val d = ("000000000" + it.dynDistance).takeLast(10)
                "$d ${it.vendorName} ${it.vendorAddress}"
            }
        } else {
            // sortBy is stable, so rows with equal sortTime keep their insertion order.
            if (tmpListView.size > 1) tmpListView.sortBy { it.sortTime.time }
        }

        // The diff must be computed before mList is replaced, because it reads the old rows.
        val result = DiffUtil.calculateDiff(TaskDiffCallback(mList, tmpListView))
        mList.clear()
        mList.addAll(tmpListView)

        return result
    }

    /**
     * Returns the first row for the vendor, which under grouping is that vendor's only row.
     */
    fun findTaskForVendor(vendorId: UUID) : TaskV? {
        mList.forEach {
            if (it.vendorId == vendorId) return it
        }
        return null
    }

    /**
     * Returns the position in mList or -1. Rows with a null taskId never match, because id is
     * non-null.
     */
    fun findTaskIndex(id: UUID) : Int {
        var i = 0

        mList.forEach {
            val taskId = it.taskId

            if (taskId == id) return i
            i++
        }
        return -1
    }

    /**
     * Returns the position of the first row for the vendor, or -1 when no row has it.
     */
    fun findTaskIndexOnVendor(vendorId: UUID) : Int {
        var i = 0

        mList.forEach {
            if (it.vendorId == vendorId) return i
            i++
        }
        return -1
    }
}
