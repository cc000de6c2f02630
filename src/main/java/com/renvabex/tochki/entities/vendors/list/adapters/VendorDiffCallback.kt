package com.renvabex.tochki.entities.vendors.list.adapters

import androidx.recyclerview.widget.DiffUtil
import com.renvabex.tochki.entities.vendors.Vendor

/**
 * Identity compares every shown field, so a vendor whose fields change is treated as a new item
 * and is removed and reinserted rather than rebound.
 */
class VendorDiffCallback : DiffUtil.ItemCallback<Vendor>() {
    override fun areItemsTheSame(oldItem: Vendor, newItem: Vendor): Boolean {
        return oldItem.name == newItem.name
                && oldItem.address == newItem.address
                && oldItem.lead == newItem.lead
                && oldItem.lat == newItem.lat
                && oldItem.lon == newItem.lon
                && oldItem.dynDistance == newItem.dynDistance
    }

    /**
     * Uses the same fields as areItemsTheSame, so any pair that reaches this check compares equal.
     */
    override fun areContentsTheSame(oldItem: Vendor, newItem: Vendor): Boolean =
        oldItem.name == newItem.name
                && oldItem.address == newItem.address
                && oldItem.lead == newItem.lead
                && oldItem.lat == newItem.lat
                && oldItem.lon == newItem.lon
                && oldItem.dynDistance == newItem.dynDistance
}
