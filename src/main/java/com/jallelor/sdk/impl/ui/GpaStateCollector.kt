/*
 * Collects nullable GpaViewState values and skips nulls. For each state it attaches the scope to
 * LogScopes, emits false to the view model's activeState, then runs handleGpaState on the main
 * dispatcher.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.uistate.GpaViewState
import com.jallelor.sdk.logging.LogScopes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class GpaStateCollector(
    private val scope: CoroutineScope,
    private val viewModel: UiViewModel
) : FlowCollector<GpaViewState?> {
    override suspend fun emit(value: GpaViewState?) {
        // A null state is dropped before any logging or activeState change.
        if (value == null) return
        LogScopes.attach(scope)
        // Log message is built but not written out
        StringBuilder("Received viewGPAState [").append(value)
        viewModel.activeState.emit(false)
        withContext(Dispatchers.Main) {
            handleGpaState(value, viewModel)
        }
    }
}
