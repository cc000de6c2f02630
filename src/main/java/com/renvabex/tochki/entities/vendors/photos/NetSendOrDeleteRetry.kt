/*
 * Wraps VendorPhoto.netSendOrDeletePhotosOld as a no-argument function object.
 */
package com.renvabex.tochki.entities.vendors.photos

internal object NetSendOrDeleteRetry: Function0<Unit> {
    override fun invoke() {
        VendorPhoto.netSendOrDeletePhotosOld()
    }
}
