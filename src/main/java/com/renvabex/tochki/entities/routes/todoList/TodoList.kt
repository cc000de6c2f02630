/*
 * Keeps one route page's task list in sync with its data. It also fetches that page's tasks and
 * visit plan from the network. initView must run first: it stores a binding supplier and a dialog
 * helper, attaches the adapter and its row handlers, and wires the route picker. After that,
 * updateView pushes the page's time, selected route and sort mode into the adapter, then refreshes
 * the route banner and task total in a posted step. The shared mPageData is read everywhere, and
 * its selectedRouteId is rewritten when the user picks a route. Task openings and vendor photos go
 * through MainActivity only.
 */
package com.renvabex.tochki.entities.routes.todoList

import android.text.format.DateUtils.DAY_IN_MILLIS
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.databinding.TodoListBinding
import com.renvabex.tochki.entities.routes.routesFragment.PagesDataList
import com.renvabex.tochki.entities.routes.todoList.route.Route
import com.renvabex.tochki.entities.routes.todoList.route.SelectRouteDialog
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.entities.vendors.dialogs.ContextBottomDialogForVendor
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.extGetActivity
import java.util.UUID

class TodoList(private val mPageData: PagesDataList.RoutePageData) {

    /**
     * Does not touch the list if no adapter is attached yet, but still refreshes the route banner.
     */
    fun updateView(
        binding: TodoListBinding,
        taskToHighlightId: UUID? = null,
        vendorId: UUID? = null,
    ) {
        getAdapter(binding)?.let {
            // Distance is shown only when the sort mode equals SORT_MODE_BY_DISTANCE.
            it.setShowDistance(Settings.Tasks.sortMode.value == SORT_MODE_BY_DISTANCE)
            it.updateList(
                mPageData.time,
                taskToHighlightId,
                mPageData.selectedRouteId,
                vendorId
            )
            // itemCount is read after updateList, so the empty label matches the new list.
            // INVISIBLE keeps the label's layout space.
            binding.tvNoTasks.visibility = if (it.itemCount == 0) View.VISIBLE else View.INVISIBLE
        }
        updateRouteSelectionInfo(binding)
    }

    private fun updateRouteSelectionInfo(
        binding: TodoListBinding
    ) {
        binding.groupSelectRoute.let {
            // Posted to the view's queue, so it runs after the current message. The route check
            // covers one day from the page time, e.g. time T gives T to T + 86,400,000 ms.
            it.post {
                if (Route.isUseRoutes(mPageData.time.time, mPageData.time.time + DAY_IN_MILLIS, false)) {
                    it.visibility = View.VISIBLE
                    val route = Route.dbGet(
                        mPageData.selectedRouteId
                    )
                    binding.tvRouteName.text = route.name

                    // A blank comment shows the route_without_comment text instead.
                    binding.tvRouteComment.text = route.comments.ifBlank {
                        binding.root.context.getString(R.string.route_without_comment)
                    }
                } else {
                    it.visibility = View.GONE
                }
                // Runs inside the posted block, so the total is recomputed after the adapter was
                // updated.
                updateTasksTotal(binding)
            }
        }
    }

    private fun updateTasksTotal(
        binding: TodoListBinding
    ) {
        getAdapter(binding)?.let {
            val itemCount = it.itemCount
            // Example: 5 items show total_tasks formatted with 5, while 0 items hide the view and
            // clear its text.
            binding.tvRouteTotal.visibility = if (itemCount == 0) View.GONE else View.VISIBLE

            binding.tvRouteTotal.text = if (itemCount == 0) {
                ""
            } else {
                binding.root.context.getString(R.string.total_tasks, itemCount)
            }

        }
    }

    /**
     * Null until initView, so the vendor dialog does nothing before then.
     */
    private var mDialogHelper: DialogHelper? = null

    /**
     * Re-invoked on each use, so a binding that has become null makes the action a no-op.
     */
    private var mGetBindingHandler: (() -> TodoListBinding?)? = null

    fun showContextDialogForVendor(vendorId: UUID) {
        mGetBindingHandler?.invoke()?.let { b ->
            mDialogHelper?.let { helper ->
                ContextBottomDialogForVendor(
                    b.root.context,
                    vendorId,
                    mPageData.selectedRouteId,
                    mPageData.time,
                    helper,
                    { taskId, taskDate ->
                        openTask(taskId, taskDate ?: TimeX.empty)
                    },
                    { vendorId ->
                        makeNewVendorPhoto(vendorId)
                    }
                ).show()
            }
        }
    }

    private fun makeNewVendorPhoto(vendorId: UUID) {
        // Only a MainActivity host takes the photo; any other activity ignores the request.
        mGetBindingHandler?.invoke()?.root?.extGetActivity()?.let { activity ->
            when (activity) {
                is MainActivity -> activity.makeNewPhotoVendor(vendorId)
                else -> {}
            }
        }
    }

    fun initView(
        getBinding: () -> TodoListBinding?,
        dialogHelper: DialogHelper
    ) {
        // Both fields are stored before the null check, so later actions work once the supplier
        // returns a binding.
        mGetBindingHandler = getBinding
        mDialogHelper = dialogHelper

        val binding = getBinding() ?: return

        binding.rvTodoList.let {
            it.layoutManager = LinearLayoutManager(binding.root.context)
            it.adapter = TodoListAdapter(
                binding.root.context,
                TodoListAdapter.Handlers(
                    { v ->
                        if (!v.isGroup) {
                            v.taskId?.let {
                                openTask(it, TimeX.getAsTimeX(v.plannedDate))
                            }
                        } else {
                            openTaskGroup(v.vendorId, mPageData.selectedRouteId, mPageData.time)
                        }
                    },
                    { v ->
                        showContextDialogForVendor(v.vendorId)
                    }
                )
            )
        }

        binding.groupSelectRoute.setOnClickListener {
            // The picker is limited to the start and end of the page's day. A choice dismisses the
            // dialog before applying the route.
            RTime.startAndEndOfDay(mPageData.time.time).let { (t1, t2) ->
                dialogHelper.bottomDialog = (
                    SelectRouteDialog().show(
                        binding.root.context,
                        t1,
                        t2,
                        mPageData.selectedRouteId
                    ) { selectedRouteId ->
                        dialogHelper.dismiss()
                        selectRoute(getBinding, selectedRouteId)
                    }
                )
            }
        }

        // Posted so the banner is filled after the list is attached.
        binding.rvTodoList.post {
            updateRouteSelectionInfo(binding)
        }

        binding.root.extGetActivity()?.let {
            // Starts loading task types. Each counter change re-binds all visible rows, and only
            // while a binding still exists.
            TaskType.NetLoader.netGet()
            TaskType.NetLoader.visorIsUpdatedCounter.subscribe(it) { value ->
                Log.i(LOG_TAG, "visorIsUpdatedCounter = $value")
                getBinding()?.let { b ->
                    getAdapter(b)?.updateAllViewHolders()
                }
            }
        }
    }

    private fun selectRoute(
        getBinding: () -> TodoListBinding?,
        selectedRouteId: UUID
    ) {
        // Set before updateView so the adapter and banner read the new route.
        mPageData.selectedRouteId = selectedRouteId
        getBinding()?.let {
            updateView(it)
        }
    }

    private fun openTask(
        id: UUID,
        plannedDate: TimeX
    ) {
        mGetBindingHandler?.invoke()?.root?.extGetActivity()?.let { activity ->
            when (activity) {
                is MainActivity -> activity.mResultsHelper.openTaskActivity(
                    id,
                    plannedDate,
                    vendorIdForGroupOrNewTask = null,
                    timeForNewTask = null,
                    isVendorClickable = true,
                    asCopy = false,
                    isForGroup = false,
                    routeIdForGroup = null
                )
                else -> {}
            }
        }
    }

    private fun openTaskGroup(
        vendorId: UUID?,
        selectedRouteId: UUID,
        date: TimeX
    ) {
        mGetBindingHandler?.invoke()?.root?.extGetActivity()?.let { activity ->
            when (activity) {
                is MainActivity -> activity.mResultsHelper.openTaskActivity(
                    taskId = UUID(0L, 0L),
                    plannedDateOrDateOfGroup = date,
                    vendorIdForGroupOrNewTask = vendorId,
                    timeForNewTask = null,
                    isVendorClickable = true,
                    asCopy = false,
                    isForGroup = true,
                    routeIdForGroup = selectedRouteId
                )
                else -> {}
            }
        }
    }

    private fun getAdapter(binding: TodoListBinding): TodoListAdapter? {
        // A missing or foreign adapter yields null, which every caller treats as nothing to do.
        return binding.rvTodoList.adapter as? TodoListAdapter
    }

    fun findTaskForVendor(binding: TodoListBinding, vendorId: UUID): UUID? {
        return getAdapter(binding)?.findTaskForVendor(vendorId)
    }

    companion object {
        private const val LOG_TAG = "TodoList"

        /**
         * Sort-mode values compared against Settings.Tasks.sortMode.
         */
        internal const val SORT_MODE_BY_DISTANCE = "distance"
        internal const val SORT_MODE_BY_FACT = "fact"
        internal const val SORT_MODE_BY_PLAN = "plan"

        fun netGet(handler: (loaded: Boolean) -> Unit) {
            // Without an account uid or token it returns without ever calling handler.
            if (Settings.Account.uid == 0L || Settings.Account.jwt.isEmpty()) {
                return
            }
            // minTime and maxTime are computed once here and shared by both requests.
            minTime.let { minTime ->
                maxTime.let { maxTime ->
                    Net.getTasksAndVendors(minTime, maxTime) { error ->
                        if (error == null) {
                            // The visit plan is requested only after tasks and vendors succeed, so
                            // handler gets true only when both calls report no error.
                            Net.getVisitPlan(minTime, maxTime) { error ->
                                handler((error == null))
                            }
                        } else {
                            handler(false)
                        }
                    }
                }
            }
        }

        val minTime: TimeX get() {
            RTime.firstDateInPreviousMonthInMillisFromServer().apply {
                // A positive server value is used as is. Otherwise the window starts 7 days before
                // this week's start.
                return if (this > 0) TimeX.getAsTimeX(this) else TimeX.exact.startOfWeek.addDay(-7)
            }
        }

        val maxTime: TimeX get() {
            // Ends at the end of the month that lies maxMonthsAheadForCreateOrView months after
            // now, e.g. a setting of 2 in March gives the end of May.
            return TimeX.getAsTimeX(
                RTime.endOfMonth(
                    RTime.addMonth(
                        RTime.exact,
                        Settings.Tasks.maxMonthsAheadForCreateOrView
                    )
                )
            )
        }
    }
}
