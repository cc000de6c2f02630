/*
 * Forwards an ActivityResult to TaskActivity.onTaskActivityResult on the stored activity.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import androidx.activity.result.ActivityResult

class TaskResultCallback(private val receiver: TaskActivity) : (ActivityResult) -> Unit {
    override operator fun invoke(p1: ActivityResult) = receiver.onTaskActivityResult(p1)
}
