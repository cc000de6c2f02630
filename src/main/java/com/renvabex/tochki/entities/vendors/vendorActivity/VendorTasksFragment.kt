package com.renvabex.tochki.entities.vendors.vendorActivity

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.renvabex.tochki.databinding.FragmentVendorTasksBinding
import com.renvabex.tochki.entities.routes.todoList.TodoList
import com.renvabex.tochki.entities.routes.vplan.VPlan
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.taskActivity.TaskActivity
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.getStack
import com.renvabex.tochki.util.getTimeX
import com.renvabex.tochki.util.getUUIDNullable
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.toastErr
import com.renvabex.tochki.util.log.Logs
import java.util.UUID

class VendorTasksFragment: Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; every access uses safe calls, so
     * callbacks posted after the view is gone do nothing.
     */
    private var binding: FragmentVendorTasksBinding? = null
    /**
     * Replaced from the view model's vendor on each update; while isEmpty reports it empty,
     * reloadList only clears the adapter and skips the database.
     */
    private var mVendorId = UUID(0L, 0L)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentVendorTasksBinding.inflate(inflater, container, false)
        binding?.rvTasks?.let { rv ->
            val manager = LinearLayoutManager(rv.context)
            rv.layoutManager = manager
            // Row clicks pass only id and time, so the new-task and copy parameters of openTask
            // keep their defaults.
            rv.adapter = VendorTasksAdapter { id, time -> openTask(id, time) }
        }
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as VendorActivity).viewModel.signal.observe(viewLifecycleOwner) { sig ->
            val vm = (activity as VendorActivity).viewModel
            // The signal value itself is only logged; whether to reload depends solely on
            // isNeedToUpdateAllForm. The observer is tied to viewLifecycleOwner, so it stops with
            // the view.
            if (vm.isNeedToUpdateAllForm()) {
                Log.i(LOG_TAG, "onViewCreated:reloadList signal = $sig")
                onUpdateVendor(vm.vendor)
            }
        }
        Log.d(LOG_TAG, "onViewCreated")
    }

    override fun onDestroyView() {
        // Dropped before super so the fragment holds no views past view destruction.
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val LOG_TAG = "VendorTasksFragment"
    }

    private fun getAdapter(): VendorTasksAdapter? {
        // Yields null when there is no binding or adapter; an adapter of another type would make
        // the cast throw.
        return binding?.rvTasks?.adapter as VendorTasksAdapter?
    }

    /**
     * positionOnId, when given, overrides the activity's selectTaskData and the today fallback for
     * choosing the row to scroll to.
     */
    private fun reloadList(positionOnId: UUID?) {
        if (mVendorId.isEmpty()) {
            getAdapter()?.clear()
            return
        }
        Log.i(LOG_TAG, "reloadList($positionOnId)\n${getStack(5, 10)}")
        val timeMin = TodoList.minTime
        val timeMax = TodoList.maxTime
        val vpTaskList = VPlan.dbGetVPTasksForVendor(mVendorId, timeMin, timeMax, true)
        val realTaskList = Task.dbGetList(mVendorId, timeMin, timeMax)

        // Planned entries are added before stored ones, and sortBy is stable, so on equal times
        // the planned entry stays first.
        val sourceList = ArrayList<Task>()
        for (src in vpTaskList)
            sourceList.add(Task.newFrom(src))
        for (src in realTaskList)
            sourceList.add(src)
        if (sourceList.size > 1)
            sourceList.sortBy { it.time }

        getAdapter()?.submitList(sourceList)

        // -1, если позиция не найдена: тогда прокрутка до конца списка
        var position = -1
        if (positionOnId != null) { // переоткрываемся на указанной задаче
            var pos = 0
            for (task in sourceList) {
                if (task.id == positionOnId) {
                    position = pos
                    break
                }
                ++pos
            }
        } else {
            val selectTaskData = (activity as VendorActivity).selectTaskData
            // A preset selection with time 0 matches on id alone; otherwise both id and vpTaskTime
            // must match, so one planned task repeated at several times resolves to one
            // occurrence.
            if (selectTaskData.first != null && selectTaskData.second.time == 0L) { // позиционируюсь по id
                var pos = 0
                for (task in sourceList) {
                    if (task.id == selectTaskData.first) {
                        position = pos
                        break
                    }
                    ++pos
                }
            } else if (selectTaskData.first != null) { // если была предварительно установлена позиция, то будем открываться там
                var pos = 0
                for (task in sourceList) {
                    if (task.id == selectTaskData.first && task.vpTaskTime == selectTaskData.second.time) {
                        position = pos
                        break
                    }
                    ++pos
                }
            } else {
                // With no preset selection, the first task inside today's [startOfDay, endOfDay)
                // range wins. For times yesterday, today 10:00 and today 15:00, position becomes
                // 1. With no task today it stays -1.
                val nowTime = RTime.exact
                var pos = 0
                for (task in sourceList) {
                    if (RTime.startOfDay(nowTime) <= task.time
                        && task.time < RTime.endOfDay(nowTime)
                    ) {
                        position = pos
                        break
                    }
                    ++pos
                }
            }
        }
        // Deferred to the view's queue so scrolling runs after the current pass, not in the middle
        // of submitting the list.
        binding?.rvTasks?.post {
            highlightTask(position)
        }
    }

    /**
     * An out-of-range position, including -1, only scrolls the last item into view, with no
     * highlight. An empty or missing adapter does nothing, because the returns inside the inline
     * lets leave this method.
     */
    private fun highlightTask(position: Int) {
        Log.d(LOG_TAG, "highlightTask($position)")
        binding?.rvTasks?.let { rv ->
            rv.adapter?.let { ada ->
                if (position < 0 || position >= ada.itemCount) {
                    if (ada.itemCount > 0)
                        (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(ada.itemCount - 1, 0) // делает прокрутку до конца (снизу)
                    return
                }
            }?: return
            // Two nested posts: scroll first, then highlight on a later pass, once the target row
            // has been laid out.
            rv.post {
                (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0) // прокручивает к элементу (вверху экрана)
                rv.post {
                    getAdapter()?.highlight(position)
                }
            }
        }
    }

    private fun onUpdateVendor(vendor: Vendor) {
        mVendorId = vendor.id
        reloadList(null)
    }

    /**
     * Does nothing when detached from an activity, and throws if the host is not a VendorActivity.
     * The fifth argument passed on is always false.
     */
    fun openTask(id: UUID, plannedDate: TimeX, vendorIdForNewTask: UUID? = null, dateOfNewTask: TimeX? = null, asCopy: Boolean = false) {
        activity?.let {
            when (it) {
                is VendorActivity -> it.openTaskActivity(id, plannedDate, vendorIdForNewTask, dateOfNewTask, false, asCopy)
                else -> throw IllegalArgumentException("Need VendorActivity type bat activity is $it")
            }
        }
    }

    /**
     * Only results with RESULT_CODE_OK count. A copy reopens the task editor as a copy, a new task
     * reloads and positions on its id, and an edited task is matched by id and planned time.
     */
    fun onTaskActivityResult(result: ActivityResult) {
        if (result.resultCode == TaskActivity.RESULT_CODE_OK) {
            val asCopy = result.data?.extras?.getBoolean("as_copy")
            val taskId = result.data?.extras?.getUUIDNullable("task_id")
            val planned = result.data?.extras?.getTimeX("planned_date") ?: TimeX.empty
            val isNew = result.data?.extras?.getBoolean("is_task_new")
            Log.d(LOG_TAG, "onTaskActivityResult: isNew = $isNew, asCopy = $asCopy, taskId = $taskId")
            if (taskId == null) {
                Logs.e(LOG_TAG, "onTaskActivityResult: taskId is null!")
                return
            }
            if (asCopy == true)
                openTask(taskId, planned, asCopy = true)
            else if (isNew == true)
                reloadList(taskId)
            else {
                val list = getAdapter()?.getList() ?: return
                // pos counts rows until the match. If nothing matches, modify stays false and the
                // not-found toast is shown.
                var pos = 0; var modify = false
                for (task in list)
                    if (task.id == taskId && task.vpTaskTime == planned.time) {
                        modify = true
                        break
                    }
                    else ++pos
                if (modify) {
                    val taskFromDb = Task.dbGet(taskId, planned.time)
                    if (taskFromDb == null) {
                        toastErr(LOG_TAG, "Not found task id = $taskId!")
                        return
                    }
                    // A changed time can change the sort order, so that case goes through a full
                    // reload; otherwise the row is replaced in the adapter's list in place and
                    // only that item is refreshed and highlighted.
                    val isNeedReloadList = list[pos].time != taskFromDb.time
                    list[pos] = taskFromDb
                    if (isNeedReloadList)
                        reloadList(taskId)
                    else
                        binding?.rvTasks?.let { rv ->
                            rv.post {
                                getAdapter()?.notifyItemChanged(pos)
                                highlightTask(pos)
                            }
                        }
                }
                else
                    toastErr(LOG_TAG, "Not found task id = $taskId")
            }
        }
    }
}
