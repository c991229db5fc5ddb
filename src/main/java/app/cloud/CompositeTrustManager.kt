/*
 * Combines one X.509 trust manager per certificate string into a single trust manager that accepts
 * a chain when any one of them accepts it. The constructor parses each string into a certificate,
 * puts it alone in a new in-memory key store and takes the default-algorithm trust manager built
 * for that store. Strings that fail anywhere in this process are dropped with no error. With no
 * usable string, every check throws CertificateException and no issuers are listed.
 */
package app.cloud

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.ArrayList
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class CompositeTrustManager(payloads: Array<String>) : X509TrustManager {
    private val trustManagers: ArrayList<X509TrustManager> = ArrayList<X509TrustManager>()

    init {
        for (payload in payloads) {
            try {
                trustManagers.add(parseTrustManager(payload))
            } catch (_: Exception) {
            }
        }
    }

    private fun parseTrustManager(data: String): X509TrustManager {
        val ca: Certificate?
        val cf = CertificateFactory.getInstance("X.509")
        val inputStream = ByteArrayInputStream(data.toByteArray())
        ca = cf.generateCertificate(inputStream)
        inputStream.close()

        val keystoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keystoreType).apply {
            // load(null, null) creates an empty key store, which must happen before an entry is
            // set. One alias is enough because each store holds a single certificate.
            load(null, null)
            setCertificateEntry("ca", ca)
        }

        // Create a TrustManager that trusts the CAs in the KeyStore
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore)
        }

        // Only the first trust manager the factory returns is used.
        return tmf.trustManagers[0] as X509TrustManager
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String?) {
        // Managers are tried in payload order. The first one that accepts ends the check, and an
        // exception from any manager only moves on to the next.
        for (tm in trustManagers) {
            try {
                tm.checkClientTrusted(chain, authType)
                return
            } catch (_: Exception) {
            }
        }

        throw CertificateException()
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate?>?, authType: String?) {
        for (tm in trustManagers) {
            try {
                tm.checkServerTrusted(chain, authType)
                return
            } catch (_: Exception) {
            }
        }

        throw CertificateException()
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?> {
        val certificates = ArrayList<X509Certificate?>()

        // Issuers from all managers are joined in list order, duplicates included.
        for (tm in trustManagers) {
            for (certificate in tm.getAcceptedIssuers()) {
                certificates.add(certificate)
            }
        }

        return certificates.toTypedArray<X509Certificate?>()
    }
}
