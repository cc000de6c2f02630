/*
 * Shows tasks in a RecyclerView. Each row shows time, name, a result icon, an unplanned badge, a
 * route and a task type, and the top line and footer depend on position. submitList diffs the new
 * list against mList with VendorTaskDiffCallback, replaces the data, then dispatches the updates.
 * Route names and task types come from caches: routes fill on first bind, and the type cache is
 * reloaded on each submit once the adapter is attached. Bound holders are tracked so highlight can
 * flash a visible row with one shared BkgAnimator.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import android.graphics.Paint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.VendorTaskItemBinding
import com.renvabex.tochki.entities.routes.todoList.route.Route
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.ui.BkgAnimator
import java.util.UUID

/**
 * onTaskClick receives the clicked task's id and its vpTaskTime converted by TimeX.getAsTimeX.
 */
class VendorTasksAdapter(private val onTaskClick: ((UUID, TimeX) -> Unit))
        : RecyclerView.Adapter<VendorTasksAdapter.TaskViewHolder>() {

    inner class TaskViewHolder(val binding: VendorTaskItemBinding)
        : RecyclerView.ViewHolder(binding.getRoot())

    /**
     * Built once, from the first inflated row, and shared by all rows. It stays null until the
     * first onCreateViewHolder.
     */
    private var highlighter: BkgAnimator? = null
    /**
     * Holders are added in onBindViewHolder and removed in onViewRecycled. highlight looks them up
     * by adapter position.
     */
    private val mBoundViewHolders: HashSet<RecyclerView.ViewHolder>
    /**
     * Set on attach. It is used only as the Context for reloading the task-type cache.
     */
    private var mRecyclerView: RecyclerView? = null
    private val mList = mutableListOf<Task>()
    /**
     * Gives each route an index on its first lookup. Rows keep that index in task.zIndexOfRoute.
     */
    private val mRoutesCache = RoutesCache()
    private val mTaskTypesCache = TaskType.TaskTypesCache(true)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val binding = VendorTaskItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = TaskViewHolder(binding)
        binding.clItemContent.setOnClickListener {
            val itemCount = getItemCount()
            // The position is rechecked on each click because a holder that is unbound or being
            // removed reports NO_POSITION (-1), which is not a valid index into mList.
            if ((holder.absoluteAdapterPosition in 0 until itemCount)) {
                val item = mList[holder.absoluteAdapterPosition]
                onTaskClick(item.id, TimeX.getAsTimeX(item.vpTaskTime))
            }
        }
        // Only the first created holder supplies the colors and background. newDrawable().mutate()
        // gives the animator a drawable that does not share mutable state with the row's own
        // background.
        val highlighterInitialized = highlighter != null
        if (!highlighterInitialized) {
            highlighter = BkgAnimator(binding.clItemContent.context.colorFromAttr(R.attr.colorBkgMain),
                binding.clItemContent.context.colorFromAttr(R.attr.colorRippleTouch),
                binding.clItemContent.background.constantState!!.newDrawable().mutate())
        }
        return holder
    }

    override fun onBindViewHolder(vh: TaskViewHolder, position: Int) {
        mBoundViewHolders.add(vh)
        val binding = vh.binding

        val task = mList[position]
        // Example: with 3 tasks, row 0 hides the top line, row 2 shows the footer, and row 1 shows
        // the line but no footer.
        binding.vTopLine.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        binding.spFooter.visibility = if (position == itemCount - 1) View.VISIBLE else View.GONE

        // Only done values 0, 1 and 2 get an icon. Any other value is logged, and its icon is
        // hidden but keeps its layout space.
        when(task.done) {
            0,
            1,
            2 -> {
                binding.ivDone.visibility = View.VISIBLE
                binding.ivDone.setImageDrawable(
                    TaskResultType.iconDrawable(binding.root.context, task.done)
                )
            }
            else -> {
                Log.e("VendorTasksAdapter", "Unknown task.done = ${task.done}")
                binding.ivDone.visibility = View.INVISIBLE
            }
        }

        binding.tvUnPlanned.visibility = if (task.isUnplanned()) View.VISIBLE else View.GONE

        binding.tvTime.text = RTime.dayToStringDetail(task.time, false)
        binding.tvName.text = task.name

        if (task.routeId.isEmpty())
            binding.tvRoute.visibility = View.GONE
        else {
            binding.tvRoute.visibility = View.VISIBLE
            // -1 marks an index not yet looked up. The result is stored on the task, so later
            // binds skip the cache map.
            if (task.zIndexOfRoute == -1)
                task.zIndexOfRoute = mRoutesCache.getIndex(task.routeId)
            binding.tvRoute.text = mRoutesCache.getName(task.zIndexOfRoute)
        }

        if (task.typeId.isEmpty())
            binding.tvTaskType.visibility = View.GONE
        else {
            val taskType = mTaskTypesCache.get(task.typeId)
            binding.tvTaskType.text = mTaskTypesCache.getColoredName(task.typeId)
            binding.tvTaskType.visibility = View.VISIBLE
            // A type id missing from the cache is treated like an archived type and struck
            // through. The flag is cleared otherwise because recycled views keep their old paint
            // flags.
            binding.tvTaskType.paintFlags = if (taskType?.archive ?: true)
                    binding.tvTaskType.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                else
                    binding.tvTaskType.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
    }

    private class RoutesCache {

        private data class RouteName(val id: UUID, val name: String)
        val listOfRoutes = mutableListOf<RouteName>()
        val mapOfRoutesIndexes = mutableMapOf<UUID, Int>()

        /**
         * Appends the name from Route.dbGetName, or "<id>" when that returns null, and maps the
         * route id to the new last index.
         */
        private fun add(routeId: UUID): Int {
            listOfRoutes.add(RouteName(routeId,
                Route.dbGetName(routeId) ?: "<$routeId>" ))
            mapOfRoutesIndexes.put(routeId, listOfRoutes.lastIndex)
            return listOfRoutes.lastIndex
        }

        fun getIndex(routeId: UUID): Int {
            return mapOfRoutesIndexes[routeId] ?: add(routeId)
        }

        /**
         * An out-of-range index, including -1, returns the text "error!" instead of throwing.
         */
        fun getName(index: Int): String {
            return if ((listOfRoutes.isEmpty()) || (index < 0) || (index > listOfRoutes.lastIndex))
                "error!"
            else
                listOfRoutes[index].name!!
        }
    }


    private fun setData(newList: List<Task>) {
        mList.clear()
        mList.addAll(newList)
        // Before the adapter is attached there is no context, so the type cache is not reloaded.
        if (mRecyclerView?.context != null)
            mTaskTypesCache.dbReload(mRecyclerView!!.context, "VendorTasksAdapter.setData")
    }

    fun submitList(newList: List<Task>) {
        // The diff must be calculated before setData, because the callback holds mList itself and
        // setData clears and refills it.
        val result = DiffUtil.calculateDiff(VendorTaskDiffCallback(mList, newList))
        setData(newList)
        // Dispatching after setData lets the resulting bind calls read the new mList.
        result.dispatchUpdatesTo(this)
    }

    fun clear() {
        mList.clear()
        // Skips diffing and redraws every row.
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself. Changes made through it send no notifications and become
     * the old side of the next diff.
     */
    fun getList(): MutableList<Task> {
        return mList
    }

    override fun getItemCount(): Int {
        return mList.size
    }


    init {
        mBoundViewHolders = HashSet()
    }

    fun highlight(position: Int) {
        // Positions outside mList are ignored. A row that is not currently bound is not found, so
        // nothing animates.
        if ((position < 0) || (position > mList.lastIndex))
            return
        val viewHolder = mBoundViewHolders.firstOrNull {
            it.absoluteAdapterPosition == position
        }
        if ((viewHolder != null) && (highlighter != null))
            highlighter!!.animate(viewHolder.itemView.findViewById(R.id.clItemContent))
    }

    override fun onViewRecycled(holder: TaskViewHolder) {
        // Removing recycled holders keeps highlight from matching a view that no longer shows that
        // row.
        mBoundViewHolders.remove(holder)
    }

}
