/*
 * An action that asks the parent activity's view model to set coordinates from the current
 * location, passing getVendorMainInfo.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

class SetCoordinatesFromLocation(val fragment: VendorInfoFragment): () -> Unit {
    override fun invoke() {
        fragment.getParentActivity()?.viewModel?.setCoordinatesFromCurrentLocation(fragment::getVendorMainInfo)
    }
}
