/*
 * Wraps the fragment's getVendorMainInfo as a no-argument supplier returning the current main info
 * or null.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.Vendor

class EditableMainInfo(val fragment: VendorInfoFragment): () -> Vendor.MainInfo? {
    override fun invoke(): Vendor.MainInfo? {
        return fragment.getVendorMainInfo()
    }
}
