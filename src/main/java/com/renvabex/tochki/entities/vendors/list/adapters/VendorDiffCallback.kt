package com.renvabex.tochki.entities.vendors.list.adapters

import androidx.recyclerview.widget.DiffUtil
import com.renvabex.tochki.entities.vendors.Vendor

/**
 * Identity compares the vendor id, so a vendor whose shown fields change is rebound in place
 * rather than removed and reinserted.
 */
class VendorDiffCallback : DiffUtil.ItemCallback<Vendor>() {
    override fun areItemsTheSame(oldItem: Vendor, newItem: Vendor): Boolean {
        return oldItem.id == newItem.id
    }

    /**
     * Compares every shown field of two entries for the same vendor.
     */
    override fun areContentsTheSame(oldItem: Vendor, newItem: Vendor): Boolean =
        oldItem.name == newItem.name
                && oldItem.address == newItem.address
                && oldItem.lead == newItem.lead
                && oldItem.lat == newItem.lat
                && oldItem.lon == newItem.lon
                && oldItem.dynDistance == newItem.dynDistance
}
