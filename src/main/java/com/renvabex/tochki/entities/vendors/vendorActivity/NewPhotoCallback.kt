package com.renvabex.tochki.entities.vendors.vendorActivity

import java.util.UUID

/**
 *  Обратный вызов с параметрами, полученными для нового фото.
 */
internal class NewPhotoCallback(private val fragment: VendorInfoFragment) :
    Function3<String, Boolean, UUID?, Unit> {
    override fun invoke(externalAuthor: String, isFront: Boolean, photoId: UUID?) {
        // Forwards all three parameters unchanged; photoId may be null.
        fragment.onGetPhoto(externalAuthor, isFront, photoId)
    }
}
