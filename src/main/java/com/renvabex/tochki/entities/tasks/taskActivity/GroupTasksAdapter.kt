/*
 * Shows the tasks of a group as RecyclerView rows. It holds its own copy of the list, and a
 * clicked row reports its id and planned date to mOnClick. Each bound row shows the result icon,
 * time and name, task type, comments, badges and a planned state. The list property replaces the
 * rows, and getResultForAll and setResultForAll read or apply one result across every task. Both
 * of these redraw the whole list.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import android.content.Context
import android.graphics.Paint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.MapListItemTaskBinding
import com.renvabex.tochki.entities.tasks.TaskOfGroup
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.toStringTimeHHMM
import com.renvabex.tochki.util.copyOf
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNullOrEmpty
import com.renvabex.tochki.util.mutableCopyOf
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.isValid
import java.util.UUID

internal class GroupTasksAdapter(
  list: List<TaskOfGroup>,
  context: Context,
  private val mIsAllReadOnly: Boolean,
  private val mOnClick: (id: UUID, plannedDate: Long) -> Unit
) : RecyclerView.Adapter<GroupTasksAdapter.TaskViewHolder>() {

  inner class TaskViewHolder(val binding: MapListItemTaskBinding) :
    RecyclerView.ViewHolder(binding.root)

  private val mList: MutableList<TaskOfGroup> = list.mutableCopyOf()

  override fun getItemViewType(position: Int): Int {
    return 0
  }

  /**
   * Task types are read from the database once, at construction, and looked up by typeId during
   * binding.
   */
  private val mTaskTypesCache = TaskType.TaskTypesCache(true).apply {
    dbReload(context, "RVAdapter.init")
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
    val binding =
      MapListItemTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    val holder = TaskViewHolder(binding)
    binding.clItemContent.setOnClickListener {
      // absoluteAdapterPosition is -1 while the holder has no position, and can exceed the list
      // after a replacement, so such clicks are ignored.
      if (mList.size > holder.absoluteAdapterPosition && holder.absoluteAdapterPosition >= 0) {
        val taskOfGroup = mList[holder.absoluteAdapterPosition]
        mOnClick(taskOfGroup.id, taskOfGroup.plannedDate)
      }
    }
    return holder
  }

  override fun onBindViewHolder(vh: TaskViewHolder, position: Int) {
    val task = mList[position]
    val binding = vh.binding

    // Only result codes 0, 1 and 2 get an icon. Any other value hides it but keeps its space, and
    // is logged.
    if (task.done in listOf(0, 1, 2)) {
      binding.ivDone.visibility = View.VISIBLE
      binding.ivDone.setImageDrawable(
        TaskResultType.iconDrawable(
          binding.root.context,
          task.done
        )
      )
    } else {
      binding.ivDone.visibility = View.INVISIBLE
      Log.e("VendorTasksAdapter", "Unknown task.done = ${task.done}")
    }

    binding.vTopLine.visibility = if (position != 0) View.VISIBLE else View.INVISIBLE

    // Missing coordinates are flagged only for tasks that already have an event; a task without an
    // event shows no badge.
    val hasNoCoord = task.event != null && !task.event?.latLon.isValid()

    binding.tvNoCoordinates.visibility = if (hasNoCoord) View.VISIBLE else View.GONE

    val taskName = when {
      task.name.isNotBlank() -> task.name
      else -> vh.itemView.context.getString(R.string.task_not_named)
    }

    // The event time is used over the task's own time whenever an event exists.
    val tvText = (task.event?.time ?: task.time).toStringTimeHHMM() + " — " + taskName
    binding.tvTaskName.text = tvText

    when {
      task.typeId.isEmpty() -> {
        binding.tvTaskType.visibility = View.GONE
      }
      else -> {
        val taskType = mTaskTypesCache.get(task.typeId)
        binding.tvTaskType.text = mTaskTypesCache.getColoredName(task.typeId)
        binding.tvTaskType.visibility = View.VISIBLE
        binding.tvTaskType.paintFlags = when {
          // A typeId with no cached type gives null, which is also not false, so unknown types are
          // struck through like archived ones. Both branches set the flag because recycled views
          // keep it.
          taskType?.archive != false -> binding.tvTaskType.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
          else -> binding.tvTaskType.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
      }
    }
    // Дополнительный код для вывода информации о выполнении задачи
    val comments = task.event?.comments
    when {
      comments.isNullOrBlank() -> binding.tvComments.visibility = View.GONE
      else -> {
        binding.tvComments.visibility = View.VISIBLE
        binding.tvComments.text = task.event?.comments
      }
    }
    // The read-only badge appears only when the event's isFromMT is true and the whole list is not
    // already read-only.
    binding.tvReadOnly.visibility =
      if (task.event?.isFromMT == true && !mIsAllReadOnly) View.VISIBLE else View.GONE

    val hasTopBadge =
      binding.tvReadOnly.visibility == View.VISIBLE || binding.tvNoCoordinates.visibility == View.VISIBLE
    // The unplanned label uses tvUnPlannedTop when a badge is shown and tvUnPlanned otherwise. The
    // other view is hidden, so a recycled row never shows both.
    val tvTopUnplanned = if (hasTopBadge) binding.tvUnPlannedTop else binding.tvUnPlanned
    val tvBottomUnplanned = if (hasTopBadge) binding.tvUnPlanned else binding.tvUnPlannedTop
    tvBottomUnplanned.visibility = View.GONE

    when {
      task.planned -> { // заплана - ничего не показываем
        binding.tvUnPlanned.visibility = View.GONE
        binding.tvUnPlannedTop.visibility = View.GONE
      }
      // A future unplanned task shows its day instead of the generic unplanned label.
      task.isInFuture -> { // в будущем - показываем дату
        tvTopUnplanned.text = RTime.dayToStringDetail(task.time, true)
        tvTopUnplanned.visibility = View.VISIBLE
      }
      else -> { // прочее
        tvTopUnplanned.text = binding.root.context.getString(R.string.label_unplanned)
        tvTopUnplanned.visibility = View.VISIBLE
      }
    }
  }

  override fun getItemCount(): Int = mList.size

  /**
   * Reading returns a copy, so callers cannot change the adapter's rows. Assigning replaces every
   * item and redraws the whole list.
   */
  var list: List<TaskOfGroup>
    get() = mList.copyOf()
    set(value) {
      mList.clear()
      mList.addAll(value)
      notifyDataSetChanged()
    }

  // получение совпадающего для всех задач результата выполнения
  // если все задачи в mList имеют одинаковый task.done, то возвращаем его
  // returns Pair(task.done, typeId событий) или Pair(-1, null) если у задач разные task.done
  fun getResultForAll(): Pair<Int, UUID?> {
    var doneResultForAll = -1
    var typeIdGroupForAll: UUID? = null

    for (i in 0 until mList.size) {
      val task = mList[i]

      // -1 means no value yet, and the first task sets it. The first differing done returns (-1,
      // null) at once; for example, 1, 1, 2 stops at the third task. An empty list also gives (-1,
      // null).
      doneResultForAll = when (doneResultForAll) {
        -1 -> task.done
        task.done -> doneResultForAll
        else -> return Pair(-1, null)
      }
      // A null value is replaced by the next task's typeId, so leading tasks without an event or
      // typeId don't count. A later mismatch replaces it with UUID(0, 0), and the takeIf below
      // checks the value before it is returned.
      typeIdGroupForAll = when (typeIdGroupForAll) {
        null -> task.event?.typeId
        task.event?.typeId -> typeIdGroupForAll
        else -> UUID(0L, 0L)
      }
    }
    return Pair(doneResultForAll, typeIdGroupForAll?.takeIf { !it.isNullOrEmpty })
  }

  fun setResultForAll(doneResultForAll: Int, eventTypeId: UUID, comments: String) {
    for (i in 0 until mList.size) {
      val task = mList[i]
      // Tasks whose event has isFromMT set keep their done value and event.
      if (task.event?.isFromMT == true) continue
      task.done = doneResultForAll

      when {
        // An existing event keeps its time, position and type; only its comments are replaced.
        task.event != null -> {
          task.event = task.event?.copy(comments = comments)
        }
        // Without an event, one is created from RTime.exact, LatLon.lastActual and eventTypeId.
        // Done 0 creates none, so such tasks stay without an event.
        doneResultForAll != 0 -> {
          task.event = TaskOfGroup.Event(
            RTime.exact,
            comments,
            LatLon.lastActual,
            false,
            eventTypeId
          )
        }
      }
    }
    // Any row may have changed, so the whole list is redrawn.
    notifyDataSetChanged()
  }
}
