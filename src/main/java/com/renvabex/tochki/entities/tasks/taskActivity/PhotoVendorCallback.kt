/*
 * Forwards a vendor photo's file path, just-taken flag and optional event photo id to
 * TaskActivity.onGetPhotoVendor.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import java.util.UUID

class PhotoVendorCallback(private val receiver: TaskActivity) : (String, Boolean, UUID?) -> Unit {
    override operator fun invoke(filePath: String, justTakenPhoto: Boolean, eventPhotoId: UUID?) =
        receiver.onGetPhotoVendor(filePath, justTakenPhoto, eventPhotoId)
}
