package com.renvabex.tochki.net

/**
 * No-op token handler: the received token is ignored.
 */
internal val RepostFcmTokenHandler = { token: String -> }
