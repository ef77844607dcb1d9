package com.evdedex.messaging.controller

import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.managers.PreferenceManager
import java.util.concurrent.ConcurrentHashMap

/**
 * One connected brand: how it signs in, its token once signed in, and its service domains.
 */
class AmsAccount(val brandId: String) {
    var lpAuthenticationParams: LPAuthenticationParams? = null
    var connecting = false
    private val tokenListeners = ArrayList<Runnable>()

    val isPerformStepUp: Boolean get() = lpAuthenticationParams?.performStepUp == true

    /** Set when the consumer is signed in; runs what waited for it. */
    var token: String? = null
        set(value) {
            field = value
            // Listeners are taken and cleared under the lock but run outside it. A null or empty
            // token runs none and keeps them queued.
            if (!value.isNullOrEmpty()) synchronized(tokenListeners) { tokenListeners.toList().also { tokenListeners.clear() } }.forEach { it.run() }
        }

    /** Runs [listener] once a token is set, at once when there is one. */
    fun runWhenAuthenticated(listener: Runnable) {
        val now = synchronized(tokenListeners) {
            // Without a token the listener is queued and now is false. With a token it runs at
            // once on the caller's thread.
            if (token.isNullOrEmpty()) !tokenListeners.add(listener) else true
        }
        if (now) listener.run()
    }
}

/**
 * The accounts of this process. Service domains from CSDS are kept in PreferenceManager under the
 * service name, so they outlive the process.
 */
class AccountsController {
    private val accounts = ConcurrentHashMap<String, AmsAccount>()
    private val serviceNames = ConcurrentHashMap<String, Set<String>>()

    /** The brand's account, made if new; non-null params replace the old ones. */
    fun addAccount(brandId: String, authParams: LPAuthenticationParams?): AmsAccount =
        accounts.getOrPut(brandId) { AmsAccount(brandId) }.also { if (authParams != null) it.lpAuthenticationParams = authParams }

    fun getAccount(brandId: String): AmsAccount? = accounts[brandId]

    fun getLPAuthenticationParams(brandId: String): LPAuthenticationParams? = accounts[brandId]?.lpAuthenticationParams

    fun getToken(brandId: String): String? = accounts[brandId]?.token

    fun getCertificatePinningKeys(brandId: String): List<String>? = getLPAuthenticationParams(brandId)?.certificatePinningKeys

    fun getServiceUrl(brandId: String, service: String): String? =
        PreferenceManager.getInstance().getStringValue(service, brandId, null)

    /**
     * Stores the service domains; true when one of them differs from what was stored (a new
     * service, a changed domain or one that is gone).
     */
    fun setCSDSMap(brandId: String, csdsMap: HashMap<String, String>?): Boolean {
        val map = csdsMap.orEmpty()
        val preferences = PreferenceManager.getInstance()
        // For a brand first seen in this process, the old names are taken to be the new ones, so a
        // service stored earlier but now absent is not cleared.
        val known = serviceNames[brandId] ?: map.keys
        var changed = false
        // A null csdsMap clears every known service. For example, with known {idp, swift} and new
        // {idp: a, messaging: b}, swift is set to null, messaging is stored, and idp is written
        // only if its domain changed.
        for (service in known + map.keys) {
            if (preferences.getStringValue(service, brandId, null) != map[service]) {
                preferences.setStringValue(service, brandId, map[service])
                changed = true
            }
        }
        serviceNames[brandId] = map.keys.toSet()
        return changed
    }
}
