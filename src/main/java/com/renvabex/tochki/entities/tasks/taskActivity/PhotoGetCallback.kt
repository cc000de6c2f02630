/*
 * Forwards a photo's file path, just-taken flag and optional event photo id to
 * TaskActivity.onGetPhoto.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import java.util.UUID

class PhotoGetCallback(private val receiver: TaskActivity) : (String, Boolean, UUID?) -> Unit {
    override operator fun invoke(filePath: String, justTakenPhoto: Boolean, eventPhotoId: UUID?) =
        receiver.onGetPhoto(filePath, justTakenPhoto, eventPhotoId)
}
