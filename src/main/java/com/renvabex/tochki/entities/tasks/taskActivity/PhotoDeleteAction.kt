/*
 * Removes a photo by deleting its database record under the view model's id, deleting its image
 * file, dropping its row from the photo list when an adapter is attached, and then sending vendors
 * and tasks to the server.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto
import com.renvabex.tochki.entities.tasks.events.photos.EventPhotosAdapter
import com.renvabex.tochki.net.Net

import java.io.File

class PhotoDeleteAction(private val activity: TaskActivity,
                        private val photo: EventPhoto,
                        private val file: File) : () -> Unit {
    override fun invoke() {
        activity.mViewModel.let { EventPhoto.dbDelete(it.id, photo.id) }
        file.delete()
        val binding = activity.mBinding
        (binding.rvPhotos.adapter as EventPhotosAdapter?)?.let {
            it.deleteItem { it1 -> it1.id == photo.id }
        }
        Net.sendVendorsAndTasksToServer()
    }
}
