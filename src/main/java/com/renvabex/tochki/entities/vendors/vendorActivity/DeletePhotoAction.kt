/*
 * An action that removes one vendor photo. It calls VendorPhoto.dbDelete and deletes the photo's
 * file. It then removes rows with the same id from the visible photo list and calls
 * Net.sendVendorsAndTasksToServer.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.vendors.photos.VendorPhotosAdapter
import com.renvabex.tochki.net.Net
import java.io.File

class DeletePhotoAction(val vendor: Vendor, val photo: VendorPhoto, val file: File,
    val fragment: VendorInfoFragment): () -> Unit {

    override fun invoke() {
        VendorPhoto.dbDelete(vendor.id, 0, photo.id)
        file.delete()
        // The binding, the list and its adapter may be absent. Each step is null-safe, so in that
        // case the list update is skipped and the other steps still run.
        val rv = fragment.mBinding?.watch?.rvPhotos
        (rv?.adapter as? VendorPhotosAdapter )?.deleteItem({item -> item.id == photo.id})
        Net.sendVendorsAndTasksToServer()
    }
}
