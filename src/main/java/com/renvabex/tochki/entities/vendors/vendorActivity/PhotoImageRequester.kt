/*
 * Asks the fragment to request the image with the given id from the network.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import java.util.UUID

internal class PhotoImageRequester(private val fragment: VendorInfoFragment) :
    Function1<UUID, Unit> {
    override fun invoke(imageId: UUID) = fragment.requestImageFromNet(imageId)
}
