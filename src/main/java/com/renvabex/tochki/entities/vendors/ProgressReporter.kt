/*
 * Turns a bare progress number into a handler call under the event name "progress".
 */
package com.renvabex.tochki.entities.vendors

class ProgressReporter(
    private val handler: (event: String, data: Int) -> Unit
) : (Int) -> Unit {

    override fun invoke(progress: Int) = handler("progress", progress)

}
