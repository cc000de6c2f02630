/*
 * Forwards a send result unchanged to an optional handler and does nothing without one.
 */
package com.renvabex.tochki.util.log

internal class SendLogResultHandler(
    private val handler: ((Boolean) -> Unit)?
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        handler?.invoke(result)
    }
}
