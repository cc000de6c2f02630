/*
 * Adapts the two-argument track handler to a one-argument error callback, passing zero wait.
 */
package com.renvabex.tochki.net

internal class SendTrackItemsUnauthorizedHandler (val handler: ((String?, Long) -> Unit)) : (String?) -> Unit {

	override operator fun invoke(errorMsg: String?) {
    	handler(errorMsg, 0)
	}

}
