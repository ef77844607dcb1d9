/*
 * Collects nullable LaViewState values and ignores nulls. Each non-null state attaches the scope
 * to LogScopes and is handed to handleLaState on the main dispatcher.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.uistate.LaViewState
import com.jallelor.sdk.logging.LogScopes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class LaStateCollector(
    private val scope: CoroutineScope,
    private val viewModel: UiViewModel
) : FlowCollector<LaViewState?> {
    override suspend fun emit(value: LaViewState?) {
        if (value != null) {
            LogScopes.attach(scope)
            // Log message is built but not written out
            StringBuilder("Received viewLAState [").append(value)
            // handleLaState runs on the main thread while emit suspends until it returns.
            withContext(Dispatchers.Main) {
                handleLaState(value, viewModel)
            }
        }
    }
}
