/*
 * Forwards a long-pressed EventPhoto to TaskActivity.onPhotoLongClick and returns Unit.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto

class PhotoLongClickCallback(private val receiver: TaskActivity) : (EventPhoto) -> Unit {
    override operator fun invoke(p1: EventPhoto) {
        return Unit.run { receiver.onPhotoLongClick(p1) }
    }
}
