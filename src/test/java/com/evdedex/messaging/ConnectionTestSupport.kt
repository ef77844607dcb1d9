package com.evdedex.messaging

import android.os.Looper
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.stubs.AndroidKeyStoreStub
import com.evdedex.stubs.MessagingBackendStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The stand-in backend on the port that the csds_url resource names; the device's key store for the sign-in cache. */
internal fun backend() = MessagingBackendStub("token",
    RuntimeEnvironment.getApplication().getString(R.string.csds_url).substringAfter(':').toInt()).apply { trustCertificate(); AndroidKeyStoreStub.install() }

/** [backend] with the account's services on itself, its socket as "messaging", and an engagement on sec://help. */
internal fun backend(account: String, vararg services: String) = backend().apply {
    services.forEach { setService(account, it, domain) }
    setService(account, "messaging", socketDomain)
    addEngagement(account, 11, 22, "33", "sec://help")
}

/** Waits for the future while running what is posted to the main looper. */
internal fun <T> CompletableFuture<T>.awaitMain(): T {
    // Ten seconds at most, so a future that never completes fails the test instead of hanging it.
    // After that, get with a zero timeout throws TimeoutException.
    val end = System.currentTimeMillis() + 10_000
    while (!isDone && System.currentTimeMillis() < end) {
        // Work posted to the main looper runs only when the test idles it. Without this, a
        // callback delivered there would never complete the future.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return get(0, TimeUnit.SECONDS)
}
