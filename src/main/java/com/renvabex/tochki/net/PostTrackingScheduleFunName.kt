/*
 * Wraps a fixed call name as a function that returns it unchanged.
 */
package com.renvabex.tochki.net

internal class PostTrackingScheduleFunName(private val funName: String): ()->String {
    override fun invoke(): String {
        return funName
    }
}
