/*
 * Forwards a task id to TaskActivity.requestImageFromNet on the stored activity.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import java.util.UUID

class RequestImageCallback(private val receiver: TaskActivity) : (UUID) -> Unit {
    override operator fun invoke(taskId: UUID) = receiver.requestImageFromNet(taskId)
}
