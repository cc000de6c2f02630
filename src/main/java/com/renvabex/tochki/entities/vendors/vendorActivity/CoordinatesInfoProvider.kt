/*
 * Reads the vendor's main info from the fragment each time it is called; the result may be null.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.Vendor

internal class CoordinatesInfoProvider(
    private val fragment: VendorInfoFragment
) : () -> Vendor.MainInfo? {
    override fun invoke(): Vendor.MainInfo? {
        return fragment.getVendorMainInfo()
    }
}
