package com.renvabex.tochki.entities.vendors.photos

import androidx.recyclerview.widget.DiffUtil

/**
 * Both lists are held by reference, so the old list must not change until calculateDiff returns.
 */
class VendorPhotoDiffCallback(
    private val oldList: List<VendorPhoto>,
    private val newList: List<VendorPhoto>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.id == new.id
    }


    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // an item leaving the first or last position counts as changed
        if (oldItemPosition == 0 && newItemPosition != 0)
            return false
        if (oldItemPosition == oldList.lastIndex && newItemPosition != newList.lastIndex)
            return false

        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]

        // Any field that differs (file name, main flag, ...) rebinds the row.
        return old == new
    }
}
