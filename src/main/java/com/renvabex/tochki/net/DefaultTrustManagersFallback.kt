package com.renvabex.tochki.net

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The platform's default X509 trust manager as one object, for old Android versions whose default
 * factory may hand back several trust managers. Every check is passed to that manager unchanged.
 */
internal class DefaultTrustManagersFallback : X509TrustManager {

    private val mDefault: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .firstOrNull() ?: throw IllegalStateException("No default X509TrustManager!")

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        mDefault.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        mDefault.checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = mDefault.acceptedIssuers
}
