package com.renvabex.tochki.net

/**
 * Result handler of the token refresh: null on success, otherwise the error text.
 */
typealias StringHandler = (String?) -> Unit
