/*
 * Handles the result of a photo send that may return a new photo id. It first frees the photo's
 * sending lock and response timer, then logs the outcome. With no error and a new id, it renames
 * the row, tries to make the photo the vendor's default and records the id change. Any error
 * stores its code and message through one of two database actions and sets a delay.
 */
package com.renvabex.tochki.entities.vendors.photos

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.util.log.Logs
import java.util.UUID

internal class OldPhotoSendResult(
    private val photo: OldPhotoData,
    private val funName: String
) : (UUID?, String?)->Unit{
    override fun invoke(newPhotoId: UUID?, errorStr: String?) {
        PhotosSendingStatusOld.unlock(photo.photoId)
        VendorPhoto.waitResponseSince = 0L
        Logs.i(
            "Photo", "$funName result: oldPhotoId = ${photo.photoId} newPhotoId = $newPhotoId, errorStr = $errorStr"
        )
        // With no error but a null newPhotoId, nothing is renamed, yet tryDoNext still runs below.
        if(errorStr == null && newPhotoId != null) {
            RDatabase.getInstance(MainApplication.context).transaction(
                OldPhotoReplaceId(newPhotoId, photo))
            Vendor.dbTrySetDefaultPhotoIfOne(photo.vendorId, photoId = newPhotoId)
            // Records the old and new id pair only after the rename and the default-photo update.
            VendorPhoto.changedPhotoId = VendorPhoto.Companion.ChangedPhotoId(photo.photoId, newPhotoId)
        }
        if(errorStr == null) {
            VendorPhoto.tryDoNext()
        } else {
            // Net.getErrorCode parses the code from the error string, with -1 passed as its second
            // argument.
            val code = Net.getErrorCode(errorStr, -1)
            // Errors that are not worth retrying also clear the "changed" flag
            if (!Net.isNeedTryLater(code)) {
                RDatabase.getInstance(MainApplication.context).transaction(
                    OldPhotoErrorSync(code, errorStr, photo))
            } else {
                // A retryable error keeps the changed flag, so only the code and message are
                // stored.
                RDatabase.getInstance(MainApplication.context).transaction(
                        OldPhotoErrorMsg(code, errorStr, photo))
            }
            VendorPhoto.setDelayOnError(funName)
        }
    }
}
