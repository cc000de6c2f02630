/*
 * Holds funName fixed at construction; invoking the object returns that string.
 */
package com.renvabex.tochki.net

internal class GetTasksAndVendorsName(private val funName: String) : (() -> String) {
	override operator fun invoke() = funName
}
