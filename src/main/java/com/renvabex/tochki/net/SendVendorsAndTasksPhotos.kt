/*
 * Sends queued photos. Vendor photos are processed first, and the general photo send queue runs
 * only when NetVendorPhotoLoader.processQueue returns false.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.entities.vendors.photos.NetVendorPhotoLoader
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue

internal object SendVendorsAndTasksPhotos : (() -> Unit) {

    override operator fun invoke() {
        if (!NetVendorPhotoLoader.processQueue())
            PhotoSendQueue.runSending()
    }

}
