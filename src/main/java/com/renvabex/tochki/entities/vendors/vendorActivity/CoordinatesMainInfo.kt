/*
 * Exposes VendorInfoFragment.getVendorMainInfo as a no-argument function that returns the main
 * info or null.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.Vendor

class CoordinatesMainInfo(val fragment: VendorInfoFragment): () -> Vendor.MainInfo? {
    override fun invoke(): Vendor.MainInfo? {
        return fragment.getVendorMainInfo()
    }
}
