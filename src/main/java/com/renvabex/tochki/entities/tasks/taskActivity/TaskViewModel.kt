/*
 * Loads one task into the view model, copies its fields into public properties and tells observers
 * what changed by posting a bit-flag Int through LiveData. requestTask picks the task in one of
 * four ways: the first task of a group, a new task, a copy of a stored task, or a stored task by
 * id. It then attaches the task's event, or the event of a task it restores, and posts FL_ALL. The
 * group date, vendor and route stored by a group request are what dbGetGroupTasks reads later.
 * requestDistance needs the vendorId and task set by requestTask, so call requestTask first.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.TaskOfGroup
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.date
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.isNullOrEmpty
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toastErrDebug
import com.renvabex.tochki.util.toastOkDebug
import java.util.UUID

class TaskViewModel : ViewModel() {

    /**
     * Observers get a mask of FL_ flags and test single bits; FL_ALL passes every test.
     */
    val signal: LiveData<Int> get() = mSignal
    private val mSignal = MutableLiveData<Int>()

    val task get() = mTask
    /**
     * Stays a new task with an all-zero id until requestTask finds a task.
     */
    private var mTask: Task = Task.new(UUID(0L, 0L))

    /**
     * Null or empty after requestDistance when the vendor has no coordinates; the distance signal
     * is still posted.
     */
    var vendorLatLon: LatLon? = null
        private set

    var eventLatLon: LatLon? = null
        private set

    var id: UUID = UUID(0L, 0L)
    var vendorId: UUID = UUID(0L, 0L)
    var time: TimeX = TimeX.empty
    var typeId: UUID = UUID(0L, 0L)
    var resultType: Int = TaskResultType.ID_EMPTY
    var eventTypeId: UUID = UUID(0L, 0L)

    /**
     * Written only by a group request; other requests leave the values from the last group request
     * in place.
     */
    private var groupDate: TimeX = TimeX.empty
    private var groupVendorId: UUID = UUID(0L, 0L)
    private var routeIdForGroup: UUID = UUID(0L, 0L)

    /**
     * Before any group request this queries with an all-zero vendor and route and an empty date.
     */
    fun dbGetGroupTasks() = TaskOfGroup.dbGetGroupTasks(groupVendorId, routeIdForGroup, groupDate)

    fun requestTask(
        id: UUID, plannedDate: TimeX,
        vendorIdOfGroupOrNewTask: UUID?, asCopy: Boolean,
        isForGroup: Boolean, routeIdForGroup: UUID
    ) {
        // If this is still null at the end, only an error is logged and no signal is posted.
        var task: Task? = null
        if (isForGroup) {
            groupDate = plannedDate
            // A null vendor becomes the all-zero UUID.
            this.groupVendorId = vendorIdOfGroupOrNewTask ?: UUID(0L, 0L)
            this.routeIdForGroup = routeIdForGroup
            val tasksGroup = dbGetGroupTasks()
            // The first task of the group stands for the whole group; an empty group leaves task
            // null.
            val groupTask = tasksGroup.firstOrNull()
            if (groupTask != null) {
                task = Task.dbGet(groupTask.id, groupTask.plannedDate)
            }
        } else {
            when {
                // An empty id means a new task; the nullable parameter is then used as its vendor
                // id.
                id.isEmpty() -> {
                    task = Task.new(vendorIdOfGroupOrNewTask)
                }
                asCopy -> {
                    val taskToCopy = Task.dbGet(id, plannedDate.time)
                    // A blank or missing name gives an empty copy name instead of a prefixed one.
                    val copyTaskName =
                        if ((taskToCopy?.name ?: "").isNotBlank())
                            MainApplication.context.getString(
                                R.string.prefix_for_copy_task,
                                (taskToCopy?.time ?: 0L).date,
                                taskToCopy?.name ?: ""
                            )
                        else
                            ""
                    if (taskToCopy != null) {
                        // a copy starts as a new task: most fields are reset, the name gets the copy prefix
                        task = taskToCopy.copy(
                            UUID(0L, 0L), UUID(0L, 0L), taskToCopy.component3(), taskToCopy.component4(),
                            0L, 0, copyTaskName, 0, 0, UUID(0L, 0L), 0L,
                            taskToCopy.component12(), taskToCopy.component13(), null, taskToCopy.component15()
                        )
                    }
                }
                else -> task = Task.dbGet(id, plannedDate.time)
            }
        }

        if (task != null) {
            // A task with an empty id gets no event lookup and its event type is reset.
            if (task.id.isNotEmpty) {
                task.event = Event.dbGet(task.id)

                // When the task has no event of its own and a planned date is given, the event of
                // an earlier unfinished task of the visit plan is taken over.
                if (task.event == null && plannedDate.isNotEmpty()) {
                    val idOfTaskToRestore = Task.getIdOfNotDoneTaskOfVisitPlanToRestore(task.id, plannedDate)
                    if (idOfTaskToRestore != null) {
                        val event = Event.dbGet(idOfTaskToRestore)
                        if (event != null) {
                            val oldComment = event.comments
                            Logs.i(TAG, "requestTask: restored event of restored task.id=$idOfTaskToRestore plannedDate=$plannedDate, old event.comments: \"$oldComment\"")
                            task.event = event
                        }
                    }
                }

                eventTypeId = task.event?.typeId ?: UUID(0L, 0L)
            } else
                eventTypeId = UUID(0L, 0L)
            // These fields mirror the task so the screen can edit them without changing mTask
            // directly.
            this.id = task.id
            this.vendorId = task.vendorId
            mTask = task
            time = TimeX.getAsTimeX(task.time)
            typeId = task.typeId
            resultType = task.done
            // Posted only after every field above is set, so observers read a consistent state.
            newSignal(FL_ALL)
        } else
            Logs.e(TAG, "Not found task with id = $id")
    }


    fun newSignal(signal: Int) {
        // postValue can be called from any thread; several posts before the main thread runs can
        // be merged into the last value.
        mSignal.postValue(signal)
    }


    fun requestDistance() {
        Log.i(TAG, "requestDistance")

        // Uses the vendorId set by the last requestTask.
        vendorLatLon = Vendor.dbGetLatLon(vendorId)

        if (vendorLatLon.isNullOrEmpty()) {
            newSignal(FL_DISTANCE)
            return
        }

        // The callback can run later, after a GPS fix arrives, so eventLatLon is set just before
        // the signal.
        getEventLatLon {
            eventLatLon = it
            newSignal(FL_DISTANCE)
        }
    }


    private fun getEventLatLon(handler: (LatLon?) -> Unit) {
        val event = task.event

        if (event != null) {
            // Zero in either coordinate counts as missing: lat 55.7 with lon 0.0 gives null.
            if (event.lat != 0.0 && event.lon != 0.0) {
                handler(LatLon(event.lat, event.lon))
            } else {
                handler(null)
            }
        } else {
            // With no event saved yet, the current GPS position is used instead; an error gives
            // null.
            EventHandler.waitForGPSCoordinates { c, err ->
                if (c != null)  {
                    toastOkDebug(TAG, "Coordinates received: [${c.lat}, ${c.lon}]")
                    handler(LatLon(c.lat, c.lon))
                } else {
                    toastErrDebug(TAG, "Coordinates not received! Error: $err")
                    handler(null)
                }
            }
        }
    }



    companion object {
        private const val TAG = "TaskViewModel"

        /**
         * Each flag is a single bit so flags can be or-ed together, e.g. FL_TIME or FL_VENDOR =
         * 0b110.
         */
        const val FL_INIT = 0b1
        const val FL_TIME = 0b10
        const val FL_VENDOR = 0b100
        const val FL_TASK_TYPE = 0b1000
        const val FL_TASK_RESULT_TYPE = 0b1_0000
        const val FL_TASK_EVENT_TYPE = 0b10_0000
        const val FL_DISTANCE = 0b100_0000
        /**
         * Int.MAX_VALUE has every bit except the sign bit set, so it contains every flag above.
         */
        const val FL_ALL = Int.MAX_VALUE
    }
}
