package com.renvabex.tochki.entities.routes.routesFragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.databinding.TodoListBinding
import com.renvabex.tochki.entities.routes.todoList.TodoList
import com.renvabex.tochki.entities.tasks.taskActivity.TaskActivity
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.vendors.list.VendorsActivity
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.getTimeX
import com.renvabex.tochki.util.getUUIDNullable
import com.renvabex.tochki.util.runDelayed
import java.util.UUID

class DayRouteFragment : Fragment() {

    companion object {
        private const val EXTRA_PAGE_INDEX = "pageIndex"

        /**
         * The index goes into the arguments rather than a field, because the framework restores
         * arguments when it recreates the fragment and onAttach reads it back from there.
         */
        fun createNew(pageIndex: Int): DayRouteFragment {
            val args = Bundle().apply { putInt(EXTRA_PAGE_INDEX, pageIndex) }
            return DayRouteFragment().apply { arguments = args }
        }

        const val LOG_TAG = "DayRouteFragment"
    }

    private var mPageIndex : Int = 0

    val pageIndex get() = mPageIndex

    /**
     * Returns null when there is no activity, no routes fragment or no page data, so callers skip
     * drawing instead of failing.
     */
    private fun getPageData() : PagesDataList.RoutePageData? =
        getParentRoutesFragment()?.mPagesDataList?.get(mPageIndex)

    private fun getParentRoutesFragment(): RoutesFragment? =
        (activity as MainActivity?)?.getRoutesFragment()

    override fun onAttach(context: Context) {
        // requireArguments throws without arguments, so the fragment must be made through
        // createNew; a missing key gives page 0.
        mPageIndex =
            requireArguments().getInt(EXTRA_PAGE_INDEX, 0)
        super.onAttach(context)
    }

    private var mBinding: TodoListBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = TodoListBinding.inflate(inflater, container, false)
        return mBinding?.root
    }

    fun getBinding(): TodoListBinding? = mBinding

    override fun onDestroyView() {
        mBinding = null
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getParentRoutesFragment()?.let { parent ->
            mBinding?.let {
                getPageData()?.run {
                    todoList?.initView(this@DayRouteFragment::getBinding, parent.dialogHelper())
                }
            }
        }

        updatePageView()

        mBinding?.srlPoolToRefresh?.apply {
            setOnRefreshListener {
                // Stop the refresh indicator if no answer comes in time
                runDelayed(7000) { if (isRefreshing) isRefreshing = false }
                // The list is fetched only after the profile loads without error, and the page is
                // redrawn only when netGet reports true.
                UserAccount.netGetProfile{ error ->
                    this.isRefreshing = false
                    if (error == null) {
                        TodoList.netGet { if (it) updatePageView() }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every resume, not only after the view is created.
        updatePageView()
    }

    fun updatePageView() {
        mBinding?.let {
            getPageData()?.run {
                todoList?.updateView(it)
            }
        }
    }

    /**
     * Returns null and ignores the result when there is no view. Only RESULT_CODE_OK is handled.
     */
    fun onTaskActivityResult(result: ActivityResult): Unit? =
        mBinding?.let {
            // Any other result code is ignored.
            if (result.resultCode == TaskActivity.RESULT_CODE_OK) {
                val taskId: UUID? = result.data?.extras?.getUUIDNullable("task_id")
                // A missing planned_date gives 0L, which is then turned into a TimeX if the task
                // is reopened.
                val plannedDate: Long = result.data?.extras?.getLong("planned_date") ?: 0L
                val asCopy: Boolean = result.data?.extras?.getBoolean("as_copy") ?: false
                val open: Boolean = result.data?.extras?.getBoolean("is_request_for_open") ?: false
                val isForGroup = result.data?.extras?.run { getBoolean("is_for_group") && true } ?: false
                // Branch order matters: a group result wins even if as_copy or is_request_for_open
                // is also set. Only when neither applies does the list update for taskId.
                if (isForGroup) {
                    val vendorId = result.data?.extras?.getUUIDNullable("vendor_id_for_new_task") ?: UUID(0L, 0L)
                    getPageData()?.run {
                        todoList?.updateView(it, vendorId = vendorId)
                    }
                }
                else if (asCopy || open) {
                    activity?.let {
                        if ((it is MainActivity) && taskId != null) {
                            // Opens the task only when the host is MainActivity and a task_id came
                            // back; otherwise nothing happens.
                            it.mResultsHelper.openTaskActivity(taskId, TimeX.getAsTimeX(plannedDate), null, null, true, asCopy, false, null)
                        }
                    }
                }
                else {
                    getPageData()?.run {
                        todoList?.updateView(it, taskId)
                    }
                }
            }
        }

    fun showContextDialogForVendor(vendorId: UUID): Unit? =
        mBinding?.let {
            getPageData()?.run {
                todoList?.showContextDialogForVendor(vendorId)
            }
        }

    /**
     * Unlike the other handlers, this one does not need a view. It only forwards the chosen vendor
     * and date to a new task screen.
     */
    fun onVendorsActivityResult(activity: MainActivity, result: ActivityResult) {
        if (result.resultCode == VendorsActivity.RESULT_CODE_SELECTED_VENDOR_FOR_TASK) {
            val vendorIdForNewTask = result.data?.extras?.getUUIDNullable("result_vendor_id_for_task")
            val dateTimeXForNewTask = result.data?.extras?.getTimeX("result_date_time_for_new_task")
            // The vendor and date come from the result extras and are null if those extras are
            // missing.
            activity.mResultsHelper.openTaskActivity(UUID(0L, 0L), TimeX.empty, vendorIdForNewTask, dateTimeXForNewTask, true, false, false, null)
        }
    }
}
