/*
 * Send callback: frees the photo's sending lock and response timer, then either clears changed and
 * moves on, or sets an error delay.
 */
package com.renvabex.tochki.entities.vendors.photos

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase

internal class OldPhotoSendDone(private val photo: OldPhotoData, private val funName: String) : (String?)->Unit{
    override fun invoke(errorStr: String?) {
        PhotosSendingStatusOld.unlock(photo.photoId)
        VendorPhoto.waitResponseSince = 0L
        if (errorStr == null) {
            RDatabase.getInstance(MainApplication.context).transaction(OldPhotoMarkUnchanged(photo))
            VendorPhoto.tryDoNext()
        } else {
            VendorPhoto.setDelayOnError(funName)
        }
    }
}
