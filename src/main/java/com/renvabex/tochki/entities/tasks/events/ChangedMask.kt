/*
 * Holds single-bit flags (bits 0, 5 and 7) that combine with bitwise or, and NONE means no bit is
 * set.
 */
package com.renvabex.tochki.entities.tasks.events

object ChangedMask {
    const val NONE      = 0b000_0000_0000_0000
    const val CHANGED   = 0b000_0000_0000_0001
    const val WAIT_GPS  = 0b000_0000_0010_0000
    const val NEW       = 0b000_0000_1000_0000
}
