/*
 * Turns an item-or-error callback into a success flag, true only with an item and no error.
 */
package com.renvabex.tochki.entities.vendors

import com.renvabex.tochki.data.TrackItem

class TaskDistanceResult(
    private val handler: ((result: Boolean) -> Unit)?
) : (TrackItem?, String?) -> Unit {

    override fun invoke(item: TrackItem?, error: String?) {
        handler?.invoke(item != null && error == null)
    }

}
