package com.jallelor.sdk.logging

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

/** The scope whose name prefixes the log tags written on this thread. */
internal object LogScopes {
    private val name = ThreadLocal<String?>()
    /**
     * Stored per thread; a scope without a CoroutineName sets null, which clears the prefix.
     */
    fun attach(scope: CoroutineScope) = name.set(scope.coroutineContext[CoroutineName]?.name)
    fun current(): String? = name.get()
}
