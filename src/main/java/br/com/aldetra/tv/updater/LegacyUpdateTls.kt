/*
 * On Android 6.0 (API 23) and below, installs a TLS setup on the OkHttp builder that checks server
 * chains first against the device's default trust store. Only if that fails does it check them
 * against a second store holding just the certificate read from a raw resource. Newer devices get
 * the builder back untouched.
 */
package br.com.aldetra.tv.updater

import android.content.Context
import android.os.Build
import br.com.aldetra.tv.R
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Adds the bundled ISRG Root X1 certificate as a fallback trust anchor for update downloads
 * on Android 6.0 (API 23) and below; the system trust store is tried first.
 */
object LegacyUpdateTls {
    fun apply(
        context: Context,
        builder: OkHttpClient.Builder,
    ): OkHttpClient.Builder {
        // The check is strictly greater than M, so API 23 itself still takes the custom path,
        // while 24 and up return here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) return builder

        // Initialising with a null KeyStore selects the platform's default trust store; first()
        // throws if no X509TrustManager is offered.
        val systemManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .also { factory -> factory.init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()
        val isrgRoot = context.resources.openRawResource(R.raw.isrg_root_x1).use { input ->
            CertificateFactory.getInstance("X.509").generateCertificate(input)
        }
        val legacyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty store, which must happen before any entry can be
            // set.
            load(null, null)
            setCertificateEntry("ISRG Root X1", isrgRoot)
        }
        val legacyManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .also { factory -> factory.init(legacyStore) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()
        val trustManager = object : X509TrustManager {
            override fun checkServerTrusted(
                chain: Array<out X509Certificate>,
                authType: String,
            ) {
                try {
                    systemManager.checkServerTrusted(chain, authType)
                } catch (systemFailure: CertificateException) {
                    // The fallback runs only after the system check rejects the chain.
                    try {
                        legacyManager.checkServerTrusted(chain, authType)
                    } catch (legacyFailure: CertificateException) {
                        // The caller sees the system failure as the cause, with the fallback
                        // failure attached as a suppressed exception.
                        systemFailure.addSuppressed(legacyFailure)
                        throw systemFailure
                    }
                }
            }

            // Client chains are checked against the system store only.
            override fun checkClientTrusted(
                chain: Array<out X509Certificate>,
                authType: String,
            ) = systemManager.checkClientTrusted(chain, authType)

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                systemManager.acceptedIssuers + legacyManager.acceptedIssuers
        }
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(trustManager), SecureRandom())
        }
        // The same trust manager is passed alongside the socket factory so OkHttp validates with
        // it directly.
        return builder.sslSocketFactory(sslContext.socketFactory, trustManager)
    }
}
