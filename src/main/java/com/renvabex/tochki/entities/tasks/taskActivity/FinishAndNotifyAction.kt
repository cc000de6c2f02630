/*
 * Binds a task id and planned date into a no-argument action that runs
 * TaskActivity.finishAndNotify on the stored activity.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import java.util.UUID

class FinishAndNotifyAction(private val taskId: UUID, private val plannedDate: Long,
                            private val activity: TaskActivity) : () -> Unit {
    override fun invoke() = TaskActivity.finishAndNotify(activity, taskId, plannedDate)
}
