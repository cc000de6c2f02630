/*
 * Forwards a tapped EventPhoto to TaskActivity.onPhotoClick on the stored activity.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto

class PhotoClickCallback(private val receiver: TaskActivity) : (EventPhoto) -> Unit {
    override operator fun invoke(p1: EventPhoto) = receiver.onPhotoClick(p1)
}
