/*
 * Creates TLS sockets through an SSLContext that trusts the platform's default X509 trust manager,
 * then widens the enabled protocols of each socket it hands out. Every createSocket overload asks
 * the delegate factory for a socket and passes it through enableTLS before returning it. The two
 * cipher-suite queries go to the delegate unchanged. mDelegate's initialiser reads
 * systemDefaultTrustManager, so that property must stay declared above it.
 */
package com.renvabex.tochki.net

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A TLS socket factory over the system's default trust manager that switches on TLS 1.1 and 1.2
 * on every socket it makes (older Android versions support them but leave them off).
 */
internal class CustomTLSSocketFactory : SSLSocketFactory() {

    /**
     * The null KeyStore makes the factory load the system's default CA certificates. The first
     * X509TrustManager it returns is kept. If there is none, construction fails with
     * IllegalStateException.
     */
    val systemDefaultTrustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .firstOrNull() ?: throw IllegalStateException("No default X509TrustManager!")

    /**
     * Null key managers mean no client certificate is offered, and the null SecureRandom selects
     * the default source.
     */
    private val mDelegate: SSLSocketFactory =
        SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf<TrustManager>(systemDefaultTrustManager), null) }
            .socketFactory

    private fun Socket.enableTLS(): Socket {
        if (this is SSLSocket) {
            val wanted = arrayOf("TLSv1.1", "TLSv1.2")
            // Enabled protocols are kept, and only supported wanted ones are added, because
            // enabling an unsupported protocol throws. For example, enabled [TLSv1] with all three
            // supported gives [TLSv1, TLSv1.1, TLSv1.2]. distinct drops repeats when one is
            // already on. Sockets that are not SSL pass through untouched.
            enabledProtocols = (enabledProtocols + wanted.filter { it in supportedProtocols }).distinct().toTypedArray()
        }
        return this
    }

    override fun getDefaultCipherSuites(): Array<String> = mDelegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = mDelegate.supportedCipherSuites

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
        mDelegate.createSocket(s, host, port, autoClose).enableTLS()

    override fun createSocket(host: String?, port: Int): Socket =
        mDelegate.createSocket(host, port).enableTLS()

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        mDelegate.createSocket(host, port, localHost, localPort).enableTLS()

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        mDelegate.createSocket(host, port).enableTLS()

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        mDelegate.createSocket(address, port, localAddress, localPort).enableTLS()
}
