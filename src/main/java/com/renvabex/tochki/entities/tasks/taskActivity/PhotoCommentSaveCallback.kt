/*
 * Applies edited comments to one photo, saves them through EventPhoto.dbSave under the activity's
 * base task id and the photo's file path, then redraws that photo's row in the photo list.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto
import com.renvabex.tochki.entities.tasks.events.photos.EventPhotosAdapter
import com.renvabex.tochki.util.isIndex

class PhotoCommentSaveCallback(private val photo: EventPhoto,
                               private val activity: TaskActivity) : (String) -> Unit {
    override operator fun invoke(comments: String) {
        photo.comments = comments
        EventPhoto.dbSave(activity.getBaseTaskId(), photo.id, photo.file().absolutePath,
            photo.comments, false)
        // With no adapter attached, only the photo object and database are updated.
        val adapter = activity.mBinding.rvPhotos.adapter as EventPhotosAdapter?
        if (adapter != null) {
            // The row is matched by photo id, and isIndex runs the refresh with the position
            // findItem returns.
            adapter.findItem{ photo.id == it.id
            }.isIndex { adapter.notifyItemChanged(it) }
        }
    }
}
