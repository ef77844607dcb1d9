/*
 * Checks that AuthPreferences keeps per-brand tokens and the cached Consumer out of the plain text
 * of the shared preferences file lp_auth_shared_pref. setUp installs AndroidKeyStoreStub and then
 * points the preferences at that raw file. Each test writes through prefs, scans the raw stored
 * values, and compares them with what prefs reads back.
 */
package com.evdedex.infra.preferences

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.model.Consumer
import com.evdedex.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthPreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the same file that setUp hands to prefs, so raw.all shows exactly what was
     * persisted.
     */
    private val raw = context.getSharedPreferences("lp_auth_shared_pref", Context.MODE_PRIVATE)
    private val prefs = AuthPreferences.getInstance(context)

    @Before
    fun setUp() {
        // Installed before the delegate is set and before any value is written in a test.
        AndroidKeyStoreStub.install()
        prefs.setPreferenceDelegate(raw)
    }

    @Test
    fun keepsTokensAndConsumerEncryptedPerBrand() {
        // With nothing stored for the brand, SIGN_UP is the expected auth type.
        assertEquals(LPAuthenticationType.SIGN_UP, prefs.getCurrentAuthType("brand"))

        prefs.setUnAuthToken("brand", "un-auth")
        val params = LPAuthenticationParams(LPAuthenticationType.AUTH).setAuthKey("auth-code").setHostAppRedirectUri("app://back")
        params.hostAppJWT = "host.jwt"
        params.addCertificatePinningKey("pin-1")
        prefs.setCachedConsumer("brand", Consumer(params, "brand", "consumer-1", "consumer-0", "lp-token"))

        // All stored values are flattened into one string. None of the plain inputs may appear in
        // it, which is how the test checks that tokens, params and consumer ids are not kept as
        // clear text.
        val stored = raw.all.values.toString()
        listOf("un-auth", "auth-code", "app://back", "host.jwt", "pin-1", "consumer-1", "consumer-0", "lp-token")
            .forEach { assertFalse(it, stored.contains(it)) }

        assertEquals("un-auth", prefs.getUnAuthToken("brand", null))
        // The auth token read back is the cached consumer's lpToken, and the current auth type now
        // comes from that consumer's params.
        assertEquals("lp-token", prefs.getAuthToken("brand", null))
        assertEquals(LPAuthenticationType.AUTH, prefs.getCurrentAuthType("brand"))
        val consumer = prefs.getCachedConsumer("brand")!!
        assertEquals(listOf("consumer-1", "consumer-0", "lp-token"), listOf(consumer.consumerId, consumer.originalConsumerId, consumer.lpToken))
        with(consumer.lpAuthenticationParams!!) {
            assertEquals(listOf(LPAuthenticationType.AUTH, "auth-code", "host.jwt", "app://back"), listOf(authType, authKey, hostAppJWT, hostAppRedirectUri))
            assertEquals(listOf("pin-1"), certificatePinningKeys)
        }
        // Entries are kept per brand, so a brand that was never written sees no consumer.
        assertNull(prefs.getCachedConsumer("other"))

        // Clearing the cached consumer leaves the brand's un-auth token in place. Only clearAll
        // removes the token.
        prefs.setCachedConsumer("brand", null)
        assertNull(prefs.getCachedConsumer("brand"))
        assertEquals("un-auth", prefs.getUnAuthToken("brand", null))
        prefs.clearAll()
        assertNull(prefs.getUnAuthToken("brand", null))
    }

    @Test
    fun consumerWithoutParamsReplacesStoredParams() {
        val params = LPAuthenticationParams(LPAuthenticationType.AUTH).setAuthKey("auth-code")
        params.addCertificatePinningKey("pin-1")
        prefs.setCachedConsumer("brand", Consumer(params, "brand", "consumer-1", "consumer-1", "lp-token"))
        // Saving a consumer with null params for the same brand must drop the earlier params
        // rather than keep them.
        prefs.setCachedConsumer("brand", Consumer(null, "brand", "consumer-2", "consumer-2", "lp-token-2"))
        assertNull(prefs.getCachedConsumer("brand")!!.lpAuthenticationParams)
    }
}
