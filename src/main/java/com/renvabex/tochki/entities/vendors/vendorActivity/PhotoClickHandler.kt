/*
 * Forwards a tap on a vendor photo to the fragment, which handles it in onPhotoClick.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.photos.VendorPhoto

/**
Обработка нажатия на фото
 */
internal class PhotoClickHandler(private val fragment: VendorInfoFragment) :
    Function1<VendorPhoto, Unit> {
    override fun invoke(photo: VendorPhoto) = fragment.onPhotoClick(photo)
}
