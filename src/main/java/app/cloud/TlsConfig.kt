package app.cloud

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS for the cloud clients. No certificate of the service is shipped with the app, so the
 * platform's trusted authorities decide.
 */
class TlsConfig {
    private val trustManager: X509TrustManager = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers
        .filterIsInstance<X509TrustManager>()
        .first()

    private val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), null)
    }

    fun socketFactory(): SSLSocketFactory = sslContext.socketFactory

    fun trustManager(): X509TrustManager = trustManager
}
