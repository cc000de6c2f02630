package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import java.util.UUID

/**
 * Сравнение id фотографии для выбранной фотографии нового дефолтного фото
 */
internal class NewDefaultPhotoMatcher(private val defaultPhotoId: UUID) :
    Function1<VendorPhoto, Boolean> {
    override fun invoke(item: VendorPhoto): Boolean {
        // Matches photos whose id equals the chosen default; nothing else is compared.
        return item.id == defaultPhotoId
    }
}
