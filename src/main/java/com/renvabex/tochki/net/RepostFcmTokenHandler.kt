package com.renvabex.tochki.net

/**
 * No-op result handler: the error text of a repost, if any, is ignored.
 */
internal val RepostFcmTokenHandler = { token: String? -> }
