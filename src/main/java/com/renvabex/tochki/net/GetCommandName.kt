/*
 * Supplies a fixed function name: invoking it returns the funName held by this instance.
 */
package com.renvabex.tochki.net

internal class GetCommandName(val funName: String) : () -> String {
    override fun invoke(): String = funName
}
