/*
 * Ends the process with exit status 0; no code after the call runs.
 */
package com.renvabex.tochki.settings

internal object ServerCloseAppAfterSwitch : () -> Unit {

    override fun invoke() {
        System.exit(0)
    }
}
