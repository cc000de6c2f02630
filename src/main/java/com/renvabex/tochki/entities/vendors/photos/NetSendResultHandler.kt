/*
 * Handles the server's answer to sending a vendor photo: it clears the wait timestamp, logs the
 * result, and on success with a new id swaps the id in the database, sets the default photo and
 * records the old-to-new id pair. Any answer without an error finishes this queue item and starts
 * the next; an error is instead stored on the row and on the queue item.
 */
package com.renvabex.tochki.entities.vendors.photos

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.util.log.Logs
import java.util.UUID

class NetSendResultHandler(
    private val funName: String,
    private val photo: NetSendPhotoData,
    private val photoId: UUID
    ) : (UUID?, String?) -> Unit {
    override fun invoke (newPhotoId: UUID?, errorStr: String?) {

        VendorPhoto.waitResponseSince = 0L
        Logs.i("Photo",  
            funName + " result" +
                    ": oldPhotoId = " + photo.photoId + 
                    " newPhotoId = " + newPhotoId + 
                    ", errorStr = " + errorStr)
        // A success without a new id skips the id swap but still finishes the queue item below.
        if (errorStr == null && newPhotoId != null) {
            RDatabase.getInstance(MainApplication.context)
                .transaction(
                    NetSendOkNewIdTransaction(
                        newPhotoId,
                        photo
                    )
                )
            // Runs after the id swap, so the default photo is set with the new id (on the vendor's
            // row, whose distributor code a new photo's row doesn't hold).
            Vendor.dbTrySetDefaultPhotoIfOne(photo.vendorId, Vendor.dbGet(photo.vendorId)?.distributorCode ?: 0, newPhotoId)
            // id пришел новый
            VendorPhoto.changedPhotoId = VendorPhoto.Companion.ChangedPhotoId(photo.photoId, newPhotoId)
        }
        // The queue entry is looked up by the constructor's photoId, not by the id the server
        // returned.
        if (errorStr == null) PhotoSendQueue.finishAndDoNext(photoId)
        else {
            // обнаружилась ошибка
            val code = Net.getErrorCode(errorStr, -1)
            // запоминаем ошибку
            RDatabase.getInstance(MainApplication.context)
                .transaction(
                    NetSendErrorTransaction(
                        code,
                        errorStr,
                        photo
                    )
                )
            PhotoSendQueue.setError(photoId, code, errorStr)
        }
    }
}
