/*
 * Supplies the fixed name "getAvatar", which is the same text GetAvatarCallback uses in its check
 * and its messages.
 */
package com.renvabex.tochki.net

internal object GetAvatarName : () -> String { override fun invoke(): String = "getAvatar" }
