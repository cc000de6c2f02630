/*
 * Forwards a long press on a vendor photo to the fragment's onPhotoLongClick handler.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.photos.VendorPhoto

internal class PhotoLongClickHandler(private val fragment: VendorInfoFragment) :
    Function1<VendorPhoto, Unit> {
    override fun invoke(photo: VendorPhoto) = fragment.onPhotoLongClick(photo)
}
