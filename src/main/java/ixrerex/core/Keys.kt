package ixrerex.core

import com.ixrerex.sdk.enums.IxrerexDataCenter
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Encrypts what the SDK sends to the backend; the host hands it in.
 */
interface EncryptionProvider

interface DataCenterKeys {
    fun getKeyConfig(dataCenter: IxrerexDataCenter): KeyConfig
}

class KeyConfig(val publicKey: PublicKey?, val keyId: String, val encodedPublicKey: String)

/**
 * The data centers' encryption keys: ids are fixed, public keys (Base64 X.509, EC) are provisioned
 * per installation in the settings ixrerex.ale.eu / .us / .sg.
 */
object AleKeys {
    const val ALE_KEY_ID_EU = "ale-eu-1"
    const val ALE_KEY_ID_US = "ale-us-1"
    const val ALE_KEY_ID_SG = "ale-sg-1"
    /**
     * Read on every access, so a changed setting applies to the next load; empty when unset.
     */
    val ALE_PUBLIC_KEY_EU: String get() = System.getProperty("ixrerex.ale.eu", "")
    val ALE_PUBLIC_KEY_US: String get() = System.getProperty("ixrerex.ale.us", "")
    val ALE_PUBLIC_KEY_SG: String get() = System.getProperty("ixrerex.ale.sg", "")
}

object AleKeyLoader {
    fun loadEu() = load(AleKeys.ALE_PUBLIC_KEY_EU)
    fun loadUs() = load(AleKeys.ALE_PUBLIC_KEY_US)
    fun loadSg() = load(AleKeys.ALE_PUBLIC_KEY_SG)

    /**
     * An empty setting gives null rather than an error; malformed Base64 or a non-EC key throws.
     */
    private fun load(encoded: String): PublicKey? = if (encoded.isEmpty()) null else
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))
}
