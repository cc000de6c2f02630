/*
 * Forwards a tap on an EventPhoto's comment to TaskActivity.onPhotoCommentClick on the stored
 * activity.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto

class PhotoCommentClickCallback(private val receiver: TaskActivity) : (EventPhoto) -> Unit {
    override operator fun invoke(p1: EventPhoto) = receiver.onPhotoCommentClick(p1)
}
