/*
 * An action that asks the parent activity's view model to set coordinates from an address, passing
 * a CoordinatesMainInfo as the supplier.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

class SetCoordinatesByAddress(val fragment: VendorInfoFragment, val address: String): () -> Unit {
    override fun invoke() {
        fragment.getParentActivity()?.viewModel?.setCoordinates(address, CoordinatesMainInfo(fragment))
    }
}
