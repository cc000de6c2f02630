/*
 * Shows or hides the footer's distance block after the fragment's footer reacts to the new root
 * size; it does nothing while the footer binding or block is absent.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import android.view.View
import com.renvabex.tochki.databinding.FragmentVendorInfoBinding

internal class FooterDistanceUpdater(
    private val fragment: VendorInfoFragment,
    private val binding: FragmentVendorInfoBinding
) : Function0<Unit> {
    override fun invoke() {
        fragment.mFooter.binding?.clFooterDistance?.apply {
            visibility = if (fragment.mFooter.onParentSizeChange(binding.root)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }
}
