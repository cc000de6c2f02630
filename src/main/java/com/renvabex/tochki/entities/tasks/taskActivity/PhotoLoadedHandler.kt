/*
 * Handles a finished network photo load by setting the loaded file name on the matching photo in
 * the activity's list and redrawing that row.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import com.renvabex.tochki.entities.tasks.events.photos.EventPhotosAdapter
import com.renvabex.tochki.entities.tasks.events.photos.NetEventPhotoLoader

import java.util.UUID

class PhotoLoadedHandler(private val taskId: UUID, private val activity: TaskActivity
) : (NetEventPhotoLoader.PhotoProps?) -> Unit {
    override operator fun invoke(props: NetEventPhotoLoader.PhotoProps?) {
        // Results that are null, belong to another task, or carry no file name are ignored.
        if (props === null || taskId != props.taskId ||
            props.fileName === null) return
        val binding = activity.mBinding
        val adapter = binding.rvPhotos.getAdapter() as EventPhotosAdapter
        val index = adapter.findItem { it.id == props.photoId }
        // A photo id not present in the list gives -1 and nothing changes.
        if (index != -1) {
            adapter.getItem(index).fileName = props.fileName
            adapter.notifyItemChanged(index)
        }
    }
}
