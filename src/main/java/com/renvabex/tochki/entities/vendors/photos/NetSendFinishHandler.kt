package com.renvabex.tochki.entities.vendors.photos

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.net.Net
import java.util.UUID

class NetSendFinishHandler(
    private val photoId: UUID,
    private val photo: NetSendPhotoData
    ) : (String?) -> Unit {
    override fun invoke (errorStr: String?) {
        // Reset before branching, so the response wait ends whether the send failed or not.
        VendorPhoto.waitResponseSince = 0L
        val code = errorStr?.let { Net.getErrorCode(it, -1) }
        // 404 on a delete: the server hasn't got the photo (it was never sent), so it is gone already
        if (errorStr == null || code == 404) {
            RDatabase.getInstance(MainApplication.context)
                .transaction(
                    NetSendDoneTransaction(
                        photo
                    )
                )
            PhotoSendQueue.finishAndDoNext(photoId)
        }
        else {
            // The error ends this attempt as a failed upload does (NetSendResultHandler)
            RDatabase.getInstance(MainApplication.context)
                .transaction(NetSendErrorTransaction(code!!, errorStr, photo))
            PhotoSendQueue.setError(photoId, code, errorStr)
        }
    }
}
