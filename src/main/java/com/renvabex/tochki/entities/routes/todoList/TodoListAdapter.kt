/*
 * Shows a day's to-do list of task rows and group rows in a RecyclerView, each with its own layout
 * and view holder. updateList reloads the task-type cache, has TasksAndEvents rebuild the rows for
 * a day and route, and dispatches the resulting diff to this adapter. onBindViewHolder reads rows
 * from that same list, and onViewRecycled keeps a set of currently bound holders up to date. That
 * set lets setShowDistance and updateAllViewHolders rebind visible rows in place, and lets the
 * highlight code find a row's view by position. Clicks and long clicks pass the row's TaskV to the
 * Handlers given at construction; highlighting only happens once the adapter is attached to a
 * RecyclerView.
 */
package com.renvabex.tochki.entities.routes.todoList

import android.content.Context
import android.graphics.Paint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.TodoListItemGroupBinding
import com.renvabex.tochki.databinding.TodoListItemTaskBinding
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.distanceMetersToString
import com.renvabex.tochki.util.isCompletelyVisibleIn
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.requestOnScreen
import com.renvabex.tochki.util.ui.BkgAnimator
import java.util.HashSet
import java.util.UUID

class TodoListAdapter(
    context: Context,
    handlers: Handlers
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val LOG_TAG = "TodoListAdapter"
        private const val ITEM_TYPE_TASK: Int = 0
        private const val ITEM_TYPE_GROUP: Int = 1

        /**
         * Finds the bound holder at pos, asks its item view to come on screen, then flashes the
         * background of its clItemContent view. If no holder at pos is bound, or it has no
         * clItemContent, nothing is animated.
         */
        private fun highlightAdditionalScroll(adapter: TodoListAdapter, pos: Int) {
            val vh = adapter.mBoundViewHolders.firstOrNull { it.absoluteAdapterPosition == pos }
            vh?.itemView?.requestOnScreen()
            val v: View? = vh?.itemView?.findViewById(R.id.clItemContent)
            if (v == null) return
            // The animator is built once from the first highlighted row's background and then
            // reused for every later highlight. mutate() on the new drawable keeps its colour
            // changes from reaching other views that share the same drawable state.
            if (adapter.mHighlighter == null) {
                val c1 = v.context.colorFromAttr(R.attr.colorBkgMain)
                val c2 = v.context.colorFromAttr(R.attr.colorRippleTouch)
                val customDrawable = v.background.constantState!!.newDrawable().mutate()
                adapter.mHighlighter = BkgAnimator(c1, c2, customDrawable)
            }
            adapter.mHighlighter?.animate(v)
        }

    }

    /**
     * Callbacks for taps on any row, task or group; each receives the TaskV at the tapped
     * position.
     */
    data class Handlers(
        val onClick: (TasksAndEvents.TaskV) -> Unit,
        val onLongClick: (TasksAndEvents.TaskV) -> Unit
    )

    private val mContext: Context = context
    private val mTasks: TasksAndEvents = TasksAndEvents()
    /**
     * Created lazily by highlightAdditionalScroll and kept for the adapter's lifetime.
     */
    private var mHighlighter: BkgAnimator? = null
    /**
     * Read on every bind by updateItemDistance and updateUnplannedTV, so changing it only takes
     * effect on rebind.
     */
    private var mShowDistance: Boolean = false
    /**
     * Set when the adapter is attached; until then, highlight requests from updateList are
     * skipped.
     */
    private var mRecyclerView: RecyclerView? = null
    private val mTaskTypesCache: TaskType.TaskTypesCache = TaskType.TaskTypesCache(true)
    private val mHandlers = handlers
    /**
     * Holders between onBindViewHolder and onViewRecycled. Because this is a set, a holder that is
     * bound again is stored only once.
     */
    private val mBoundViewHolders: HashSet<RecyclerView.ViewHolder> = hashSetOf()

    init {
        mTaskTypesCache.dbReload(mContext, "TodoListAdapter.init")
    }

    /**
     * Only rows that are bound now are rebound; rows bound later read the new flag anyway. Pending
     * or removed holders report NO_POSITION (-1), which the range check skips.
     */
    fun setShowDistance(value: Boolean) {
        mShowDistance = value
        mBoundViewHolders.forEach {
            val range = 0 until itemCount
            if (it.absoluteAdapterPosition in range) {
                notifyItemChanged(it.absoluteAdapterPosition)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
        // Returning true lets a change notification rebind the same holder instead of swapping in
        // a second one. This keeps rows updated by notifyItemChanged, and their entries in
        // mBoundViewHolders, attached to their current views.
        mRecyclerView!!.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
    }

    /**
     * If both highlight ids are given, the task id wins and the vendor id is ignored.
     */
    fun updateList(startOfDay: TimeX, highlightTaskId: UUID? = null, routeId: UUID?, highlightVendorId: UUID? = null) {
        mTaskTypesCache.dbReload(mContext, "TodoListAdapter.updateList")
        // A null route id is passed on as UUID(0L, 0L), so updateListForDay always gets a non-null
        // id.
        mTasks.updateListForDay(startOfDay, routeId ?: UUID(0L, 0L)).dispatchUpdatesTo(this)
        if (highlightTaskId != null || highlightVendorId != null) mRecyclerView?.run {
            // The lookup is put off by two message-loop turns, so it runs after the dispatched
            // updates have been applied and laid out and the target row can have a bound holder.
            post {
                post {
                    val position = if (highlightTaskId != null) {
                        mTasks.findTaskIndex(highlightTaskId)
                    } else if (highlightVendorId != null) {
                        mTasks.findTaskIndexOnVendor(highlightVendorId)
                    } else {
                        -1
                    }
                    val range = mTasks.range
                    // Positions outside mTasks.range are dropped here; highlight checks again
                    // because it is also called directly.
                    if (position !in range.first..range.last) return@post
                    highlight(position)
                }
            }
        }
    }

    /**
     * Reloads task types first so that rebound rows show current type names and archive state.
     */
    fun updateAllViewHolders() {
        Log.i(LOG_TAG, "updateAllViewHolders call")
        mTaskTypesCache.dbReload(mContext, "TodoListAdapter.updateAllViewHolders")
        mBoundViewHolders.forEach {
            val range = 0 until itemCount
            if (it.absoluteAdapterPosition in range) {
                notifyItemChanged(it.absoluteAdapterPosition)
            }
        }
    }

    fun findTaskForVendor(vendorId: UUID): UUID? = mTasks.findTaskForVendor(vendorId)?.taskId

    private fun getViewHolderAt(pos: Int): RecyclerView.ViewHolder? =
        mBoundViewHolders.find { it.absoluteAdapterPosition == pos }

    /**
     * False when no bound holder has this position or its view is detached; otherwise the view
     * must lie fully inside its parent.
     */
    private fun isItemCompletelyVisible(pos: Int): Boolean {
        val vh = getViewHolderAt(pos)
        return vh?.itemView?.let {
            if (it.parent != null) {
                it.isCompletelyVisibleIn(it.parent as View)
            } else false
        } ?: false
    }

    private fun highlight(pos: Int) {
        val range = mTasks.range
        if (pos !in range.first..range.last) return
        // A fully visible row is flashed at once. Otherwise the list scrolls first, and the flash
        // is posted so it runs after the scroll's layout has bound a holder for pos.
        if (isItemCompletelyVisible(pos)) {
            highlightAdditionalScroll(this, pos)
        } else {
            mRecyclerView?.scrollToPosition(pos)
            mRecyclerView?.post { highlightAdditionalScroll(this, pos) }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Keeps mBoundViewHolders limited to holders that still show data.
        mBoundViewHolders.remove(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        when (viewType) {
            ITEM_TYPE_TASK -> {
                val binding = TodoListItemTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                vh = TaskViewHolder(binding)
                // The position is read when the click happens, not when the holder is created,
                // because the holder is reused for other rows. A holder being removed reports -1
                // and is ignored.
                binding.clItemContent.setOnClickListener {
                    val range = mTasks.range
                    val pos = vh.absoluteAdapterPosition
                    if (pos !in range.first..range.last) return@setOnClickListener
                    mHandlers.onClick(mTasks[vh.absoluteAdapterPosition])
                }
                binding.clItemContent.setOnLongClickListener {
                    val range = mTasks.range
                    val pos = vh.absoluteAdapterPosition
                    // Returns true even when the position is stale, so the long press is always
                    // consumed and no ordinary click follows it.
                    if (pos !in range.first..range.last) return@setOnLongClickListener true
                    mHandlers.onLongClick(mTasks[vh.absoluteAdapterPosition])
                    true
                }
            }
            ITEM_TYPE_GROUP -> {
                val binding = TodoListItemGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                vh = GroupViewHolder(binding)
                binding.clItemContent.setOnClickListener {
                    val range = mTasks.range
                    val pos = vh.absoluteAdapterPosition
                    if (pos !in range.first..range.last) return@setOnClickListener
                    mHandlers.onClick(mTasks[vh.absoluteAdapterPosition])
                }
                binding.clItemContent.setOnLongClickListener {
                    val range = mTasks.range
                    val pos = vh.absoluteAdapterPosition
                    if (pos !in range.first..range.last) return@setOnLongClickListener true
                    mHandlers.onLongClick(mTasks[vh.absoluteAdapterPosition])
                    true
                }
            }
            else -> throw IllegalArgumentException("Unknown parameter viewType=$viewType")
        }
        return vh
    }

    /**
     * Sets or clears strike-through and colour on every call, because a recycled view still has
     * the flags left over from its previous row. For example, a non-actual distance adds
     * STRIKE_THRU_TEXT_FLAG, and a later actual one clears it with "and inv()".
     */
    private fun updateItemDistance(tvDistance: TextView, distance: Long, isActual: Boolean) {
        if (mShowDistance) {
            tvDistance.visibility = View.VISIBLE
            // 1000000000L marks a task without coordinates
            if (distance != 1000000000L) {
                tvDistance.text = distance.distanceMetersToString
                tvDistance.paintFlags = when (isActual) {
                    true -> tvDistance.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    else -> tvDistance.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                tvDistance.setTextColor(tvDistance.context.colorFromAttr(R.attr.textColorHighlight))
            } else {
                tvDistance.text = tvDistance.context.getString(R.string.no_coordinates)
                tvDistance.paintFlags = tvDistance.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                tvDistance.setTextColor(tvDistance.context.colorFromAttr(R.attr.colorScheduleClosed))
            }
        } else {
            tvDistance.visibility = View.GONE
        }
    }

    /**
     * Planned rows hide both labels. Unplanned rows use the top label when distance is shown and
     * the other label when it is not, hiding the unused one. The label shows the detailed day for
     * a future item, or the plain "unplanned" text otherwise.
     */
    private fun updateUnplannedTV(
        tvUnPlannedTop: TextView,
        tvUnPlanned: TextView,
        v: TasksAndEvents.TaskV
    ) {
        if (v.planned) {
            tvUnPlanned.visibility = View.GONE
            tvUnPlannedTop.visibility = View.GONE
        } else {
            val tv = when (mShowDistance) {
                true -> {
                    tvUnPlanned.visibility = View.GONE
                    tvUnPlannedTop.visibility = View.VISIBLE
                    tvUnPlannedTop
                }
                else -> {
                    tvUnPlannedTop.visibility = View.GONE
                    tvUnPlanned.visibility = View.VISIBLE
                    tvUnPlanned
                }
            }
            tv.text = when (v.isInFuture) {
                true -> RTime.dayToStringDetail(v.time, true)
                else -> tv.context.getString(R.string.label_unplanned)
            }
        }
    }

    /**
     * Assumes getItemViewType gave this holder the layout that matches v.isGroup; a mismatch makes
     * the cast below throw. The two branches differ only in how the done icon is chosen.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        mBoundViewHolders.add(vh)

        val v = mTasks[position]
        // A blank vendor name is replaced by the vendor id in angle brackets, so no row ever shows
        // an empty title.
        val vendorName = if (v.vendorName.isNullOrBlank()) "<${v.vendorId}>" else v.vendorName

        when {
            v.isGroup -> {
                val b = (vh as GroupViewHolder).binding
                // Group rows always show an icon, taken from the drawable resource in
                // groupDoneIcon.
                b.ivDone.setImageDrawable(b.clContent.context.drawableFromRes(v.groupDoneIcon))
                b.ivDone.visibility = View.VISIBLE
                // The connector line above the row is hidden only on the first row, so the line
                // starts at the first item.
                b.vTopLine.visibility = when (position) {
                    0 -> View.INVISIBLE
                    else -> View.VISIBLE
                }
                updateItemDistance(b.tvDistance, v.dynDistance, v.dynDistanceIsActual)
                // The footer spacer shows only on the last row; with 5 rows, only position 4 gets
                // it.
                b.spFooter.visibility = when {
                    position == mTasks.size - 1 -> View.VISIBLE
                    else -> View.GONE
                }
                // Numbering is 1-based: position 0 shows "1.  " before the name.
                b.tvVendorName.text = "${position + 1}.  $vendorName"
                val (tvUnplannedTop, tvUnplanned) = b.tvUnPlannedTop to b.tvUnPlanned
                updateUnplannedTV(tvUnplannedTop, tvUnplanned, mTasks[position])
                b.tvVendorAddress.text = when (v.vendorAddress.isNotEmpty()) {
                    true -> v.vendorAddress
                    else -> b.root.context.getString(R.string.without_address)
                }
                // Rows with an empty type id hide the type label entirely.
                if (v.typeId.isEmpty()) {
                    b.tvTaskType.visibility = View.GONE
                } else {
                    val taskType = mTaskTypesCache[v.typeId]
                    b.tvTaskType.text = mTaskTypesCache.getColoredName(v.typeId)
                    b.tvTaskType.visibility = View.VISIBLE
                    // an unknown task type is shown struck through like an archived one
                    b.tvTaskType.paintFlags = when (taskType?.archive ?: true) {
                        true -> b.tvTaskType.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        else -> b.tvTaskType.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    }
                }
            }
            !v.isGroup -> {
                val b = (vh as TaskViewHolder).binding
                // Only done values 0, 1 and 2 get an icon. Any other value leaves an invisible
                // placeholder, so the layout keeps its width, and is logged.
                when (v.done) {
                    0, 1, 2 -> {
                        b.ivDone.visibility = View.VISIBLE
                        b.ivDone.setImageDrawable(TaskResultType.iconDrawable(b.root.context, v.done))
                    }
                    else -> {
                        b.ivDone.visibility = View.INVISIBLE
                        Log.e("VendorTasksAdapter", "Unknown task.done = ${v.done}")
                    }
                }
                // Same first-row, last-row and numbering rules as for group rows.
                b.vTopLine.visibility = when (position) {
                    0 -> View.INVISIBLE
                    else -> View.VISIBLE
                }
                updateItemDistance(b.tvDistance, v.dynDistance, v.dynDistanceIsActual)
                b.spFooter.visibility = when {
                    position == mTasks.size - 1 -> View.VISIBLE
                    else -> View.GONE
                }
                b.tvVendorName.text = "${position + 1}.  $vendorName"
                val (tvUnplannedTop, tvUnplanned) = b.tvUnPlannedTop to b.tvUnPlanned
                updateUnplannedTV(tvUnplannedTop, tvUnplanned, mTasks[position])
                b.tvVendorAddress.text = when (v.vendorAddress.isNotEmpty()) {
                    true -> v.vendorAddress
                    else -> b.root.context.getString(R.string.without_address)
                }
                // Type label logic matches the group branch: empty id hides it, otherwise it is
                // coloured and struck through when archived or unknown.
                if (v.typeId.isEmpty()) {
                    b.tvTaskType.visibility = View.GONE
                } else {
                    val taskType = mTaskTypesCache[v.typeId]
                    b.tvTaskType.text = mTaskTypesCache.getColoredName(v.typeId)
                    b.tvTaskType.visibility = View.VISIBLE
                    // an unknown task type is shown struck through like an archived one
                    b.tvTaskType.paintFlags = when (taskType?.archive ?: true) {
                        true -> b.tvTaskType.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        else -> b.tvTaskType.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = mTasks.size

    /**
     * Must agree with the isGroup check in onBindViewHolder, since it decides which holder class
     * is created.
     */
    override fun getItemViewType(position: Int): Int {
        val hold = mTasks[position]
        return when {
            hold.isGroup -> ITEM_TYPE_GROUP
            else -> ITEM_TYPE_TASK
        }
    }

    inner class TaskViewHolder(val binding: TodoListItemTaskBinding) : RecyclerView.ViewHolder(binding.root)

    inner class GroupViewHolder(val binding: TodoListItemGroupBinding) : RecyclerView.ViewHolder(binding.root)

}
