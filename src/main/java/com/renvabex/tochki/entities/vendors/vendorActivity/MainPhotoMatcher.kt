/*
 * Singleton predicate over vendor photos; it is true only for a photo whose isMain flag is set.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.photos.VendorPhoto

/**
 * Поиск стартового дефолтного фото
 */
internal object MainPhotoMatcher : Function1<VendorPhoto, Boolean> {
    override fun invoke(item: VendorPhoto): Boolean = item.isMain
}
