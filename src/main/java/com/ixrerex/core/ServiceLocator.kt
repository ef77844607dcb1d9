package com.ixrerex.core

/**
 * Gives the SDK's implementation of a service interface, by class name, a new instance each call.
 */
object ServiceLocator {
    private val implementations = mapOf(
        "com.ixrerex.core.extraction.nfc.core.NfcControllerInterface" to "com.ixrerex.core.extraction.nfc.core.DefaultNfcController"
    )

    /**
     * Throws NoSuchElementException for an unmapped interface and ClassNotFoundException when the
     * implementation is absent; the implementation needs a no-argument constructor.
     */
    fun <T> getServiceImplementation(service: Class<T>): T =
        service.cast(Class.forName(implementations.getValue(service.name)).getDeclaredConstructor().newInstance())
}
