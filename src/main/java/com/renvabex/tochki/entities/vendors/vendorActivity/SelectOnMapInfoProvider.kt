/*
 * Returns the fragment's current vendor main info on each call, which may be null.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.Vendor

internal class SelectOnMapInfoProvider(
    private val fragment: VendorInfoFragment
) : () -> Vendor.MainInfo? {
    override fun invoke(): Vendor.MainInfo? {
        return fragment.getVendorMainInfo()
    }
}
