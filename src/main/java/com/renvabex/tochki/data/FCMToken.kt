package com.renvabex.tochki.data

/**
 * JSON body of the FCM token post: {"token": "..."}.
 */
data class FCMToken(val token: String)
