/*
 * Calling this object with no arguments yields the funName it was built with.
 */
package com.renvabex.tochki.net

internal class GetTrackName(private val funName: String) : (() -> String) {
	override operator fun invoke() = funName
}
