/*
 * Calls Task.netSend with false and the SendVendorsAndTasksPhotos object as a no-argument
 * function.
 */
package com.renvabex.tochki.net

import com.renvabex.tochki.entities.tasks.Task

internal object SendVendorsAndTasksTaskSender : (() -> Unit) {

    override operator fun invoke() {
        Task.netSend(false, SendVendorsAndTasksPhotos)
    }

}
