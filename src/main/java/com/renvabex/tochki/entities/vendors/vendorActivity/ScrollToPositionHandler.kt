/*
 * Scrolls the photo list to the given index; with more than one item it also highlights that
 * index.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.entities.vendors.photos.VendorPhotosAdapter

internal class ScrollToPositionHandler(
    private val rvPhotos: RecyclerView,
    private val adapter: VendorPhotosAdapter
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        rvPhotos.scrollToPosition(idx)
        if (adapter.itemCount > 1) {
            // Posted so that the highlight runs after the scroll request is handled.
            rvPhotos.post { adapter.highlight(idx) }
        }
    }
}
