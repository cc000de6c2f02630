package com.renvabex.tochki.entities.tasks.events.photos

import androidx.recyclerview.widget.DiffUtil

/**
 * Two photos are the same item when their ids match. Their contents are equal only when every
 * field matches and neither one leaves the first or last slot.
 */
class EventPhotoDiffCallback(private val oldList: List<EventPhoto>, private val newList: List<EventPhoto>) :
    DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val n = oldList[oldItemPosition]
        val c = newList[newItemPosition]
        return n.id == c.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        // an item leaving the first or the last position counts as changed
        if (oldItemPosition == 0 && newItemPosition != 0) return false

        if (
            oldItemPosition == oldList.lastIndex && newItemPosition != newList.lastIndex
        ) return false

        val n = oldList[oldItemPosition]

        val c = newList[newItemPosition]
        // Any field that differs (file name, comment, ...) rebinds the row.
        return n == c

    }
}
