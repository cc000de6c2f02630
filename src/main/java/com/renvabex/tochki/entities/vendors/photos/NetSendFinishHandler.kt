package com.renvabex.tochki.entities.vendors.photos

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import java.util.UUID

class NetSendFinishHandler(
    private val photoId: UUID,
    private val photo: NetSendPhotoData
    ) : (String?) -> Unit {
    override fun invoke (errorStr: String?) {
        // Reset before branching, so the response wait ends whether the send failed or not.
        VendorPhoto.waitResponseSince = 0L
        if (errorStr == null) {
            RDatabase.getInstance(MainApplication.context)
                .transaction(
                    NetSendDoneTransaction(
                        photo
                    )
                )
            // Only a successful send advances the queue; on error the queue just gets a delay.
            PhotoSendQueue.finishAndDoNext(photoId)
        }
        else {
            // небольшая задержка в случае ошибки
            PhotoSendQueue.setDelayOnError()
        }
    }
}
