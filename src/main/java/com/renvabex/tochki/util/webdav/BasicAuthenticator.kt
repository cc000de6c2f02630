/*
 * Supplies HTTP Basic credentials to OkHttp when a server challenges a request. The retried
 * request carries an Authorization header, so a second challenge for it ends the attempt after one
 * retry.
 */
package com.renvabex.tochki.util.webdav

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Authenticates for HTTP Basic Authentication.
 */
class BasicAuthenticator(private val userName: String, private val password: String) :
    Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // Returning null makes OkHttp stop retrying and hand the failed response to the caller.
        if (response.request.header("Authorization") != null) {
            // Give up, we've already attempted to authenticate.
            return null
        } else {
            println("Authenticating for response: $response")
            println("Challenges: " + response.challenges())
            val credential = Credentials.basic(userName, password)
            return response.request.newBuilder()
                .header("Authorization", credential)
                .build()
        }
    }
}
