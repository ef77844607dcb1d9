/*
 * Keeps X509 certificates grouped by country code, ignoring case: each method lowercases the code
 * with the English locale before using the concurrent map, so "DEU" and "deu" share one list.
 * addCertificate creates a list the first time a country is seen and then appends to it, keeping
 * duplicates.
 */
package ixrerex.nfc

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.util.concurrentMutableListOf

import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

@PersistWith("CertificateModel")
class CertificateStore : StaticModel {

    val certificatesByCountry = ConcurrentHashMap<String, MutableList<X509Certificate>>()

    fun addCertificate(countryIso3: String, certificate: X509Certificate) {
        val key = countryIso3.lowercase(Locale.ENGLISH)
        if (!certificatesByCountry.containsKey(key)) {
            certificatesByCountry[key] = concurrentMutableListOf()
        }

        certificatesByCountry[key]?.add(certificate)
    }

    fun getCertificates(countryIso3: String): List<X509Certificate> {
        val key = countryIso3.lowercase(Locale.ENGLISH)
        // Returns the stored mutable list itself, so later additions for that country show through
        // it; an unknown country gives an empty list.
        return certificatesByCountry[key] ?: emptyList()
    }

    fun isEmpty(): Boolean {
        return certificatesByCountry.isEmpty()
    }

    fun hasCountry(countryIso3: String): Boolean {
        val key = countryIso3.lowercase(Locale.ENGLISH)
        return certificatesByCountry.containsKey(key)
    }

    fun clear() {
        certificatesByCountry.clear()
    }
}
