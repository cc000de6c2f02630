/*
 * Makes random strings of ASCII letters and digits, each character chosen evenly from 62 by
 * SecureRandom.
 */
package com.renvabex.tochki.util

import java.security.SecureRandom

object Rand {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val mRandom = SecureRandom()

    /** [length] random latin letters and digits. */
    fun string(length: Int): String =
        String(CharArray(length) { CHARS[mRandom.nextInt(CHARS.length)] })
}
