/*
 * Compares two task lists for DiffUtil so the tasks adapter updates only the rows that differ.
 * Items match by id. Contents match only when time, name, done and source are equal and the row
 * keeps its first or last status.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import androidx.recyclerview.widget.DiffUtil
import com.renvabex.tochki.entities.tasks.Task

class VendorTaskDiffCallback(private val oldList: List<Task>, private val newList: List<Task>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Identity is the task id alone, so a task whose fields change is reported as an update rather
     * than as a removal plus an insertion.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldId = oldList[oldItemPosition].id
        val newId = newList[newItemPosition].id
        return oldId == newId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Treated as changed when it enters or leaves the first or last slot, because the adapter draws the
        // top line and footer by position.
        if ((oldItemPosition == 0) != (newItemPosition == 0))
            return false
        // Example: appending a task to a 3-item list moves old position 2 (lastIndex 2) to new
        // position 2 (lastIndex 3). It leaves the last slot, so the row rebinds and hides its
        // footer.
        if ((oldItemPosition == oldList.lastIndex) != (newItemPosition == newList.lastIndex))
            return false
        val oldTask = oldList[oldItemPosition]
        val newTask = newList[newItemPosition]
        // If only fields not compared here differ, such as the route or type, the row is reported
        // unchanged and is not rebound.
        if (oldTask.time != newTask.time)
            return false
        if (oldTask.name != newTask.name)
            return false
        if (oldTask.done != newTask.done)
            return false
        if (oldTask.source != newTask.source)
            return false
        return true
    }
}
