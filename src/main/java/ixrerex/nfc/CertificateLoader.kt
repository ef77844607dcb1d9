/*
 * Fetches a JSON map from country to Base64 certificates and adds each decoded X.509 certificate
 * to the controller's CertificateStore under its country key. The fetch blocks the calling thread
 * until the whole response is read.
 */
package ixrerex.nfc

import com.ixrerex.core.Controller
import org.json.JSONObject
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

/**
 * Loads the issuing countries' root (CSCA) certificates from the CDN, the setting ixrerex.cdn:
 * GET {cdn}/nfc/certificates.json gives {"UTO": ["<Base64 DER>", ...], ...}.
 */
internal class CertificateLoader(private val controller: Controller) {
    @Throws(CertificateException::class)
    fun load() {
        val json = JSONObject(URL(System.getProperty("ixrerex.cdn") + "/nfc/certificates.json").readText())
        val store = controller.dataManager.get(CertificateStore::class.java)
        val factory = CertificateFactory.getInstance("X.509")
        for (country in json.keys()) {
            val certificates = json.getJSONArray(country)
            for (i in 0 until certificates.length()) {
                val der = Base64.getDecoder().decode(certificates.getString(i))
                // A malformed entry throws partway through, and the certificates added before it
                // stay in the store.
                store.addCertificate(country, factory.generateCertificate(der.inputStream()) as X509Certificate)
            }
        }
    }
}
