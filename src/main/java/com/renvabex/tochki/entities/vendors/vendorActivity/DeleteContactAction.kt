/*
 * Deletes the contact at the index fixed when this action was built.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

internal class DeleteContactAction(
    private val fragment: VendorInfoFragment,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        fragment.deleteContact(index)
    }
}
