/*
 * Predicate that matches a vendor photo whose id equals the photo id in the loader's photo
 * properties given at construction.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.photos.NetVendorPhotoLoader
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto

internal class PhotoPropsMatcher(private val photoProps: NetVendorPhotoLoader.PhotoProps) :
    Function1<VendorPhoto, Boolean> {
    override fun invoke(photo: VendorPhoto): Boolean = photo.id == photoProps.photoId
}
