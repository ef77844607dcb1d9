package com.evdedex.infra.auth

/**
 * How the consumer signs in: the type, the host app's auth key or JWT, the redirect URI of its
 * identity provider and the certificate pinning keys for the SDK's connections. A null type is
 * SIGN_UP.
 */
class LPAuthenticationParams @JvmOverloads constructor(type: LPAuthenticationType? = null) {
    /**
     * A null type becomes SIGN_UP.
     */
    val authType: LPAuthenticationType = type ?: LPAuthenticationType.SIGN_UP

    /**
     * setAuthKey(String) below returns this, which clashes on the JVM with the property's
     * generated setter, so the property setter is named putAuthKey instead.
     */
    @set:JvmName("putAuthKey")
    var authKey: String? = null
    var hostAppJWT: String? = null
    var hostAppRedirectUri: String? = null
        private set
    var performStepUp = false
    var issuerDisplayName: String? = null

    private val pinningKeys = ArrayList<String>()
    /**
     * A read-only view of the internal list, not a copy; keys added later show through.
     */
    val certificatePinningKeys: List<String> get() = pinningKeys

    fun setAuthKey(authKey: String?) = apply { this.authKey = authKey }

    fun setHostAppRedirectUri(uri: String?) = apply { hostAppRedirectUri = uri }

    fun addCertificatePinningKey(key: String) = apply { pinningKeys.add(key) }
}
