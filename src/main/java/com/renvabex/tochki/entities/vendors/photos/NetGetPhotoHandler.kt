/*
 * Receives a downloaded photo's bytes or an error: an error goes straight to the handler, while
 * data is written to the photo's file, recorded on its database row, logged and then reported by
 * file name.
 */
package com.renvabex.tochki.entities.vendors.photos

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.log.Logs
import java.util.UUID

class NetGetPhotoHandler(
    private val handler: (fileName: String?, errorStr: String?) -> Unit,
    private val photoId: UUID,
    private val vendorId: UUID
    ) : (ByteArray?, String?) -> Unit {
    override fun invoke (data: ByteArray?, errorStr: String?) {
        // errorStr wins over data; when both are null the handler is never called.
        if (errorStr != null) handler(null, errorStr)
        else if (data != null) {
            val file = VendorPhoto.fileCreate(photoId)
            // The file is written before the row update, so if writing throws, the row keeps its
            // old file name and the handler is not called.
            file.writeBytes(data)
            // заносим в поле fileName имя файла
            RDatabase.getInstance(MainApplication.context)
                .transaction(
                    NetGetPhotoFileWriter(
                        file,
                        vendorId,
                        photoId
                    )
                )
            Logs.i("Photo", "Net.getVendorPhoto response" + ": vendorId = " + vendorId + ", photoId = " + photoId)
            handler(file.name, null)
        }
    }
}
