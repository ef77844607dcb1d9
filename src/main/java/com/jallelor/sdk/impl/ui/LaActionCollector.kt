/*
 * Collects LaViewAction values. Each one attaches the scope to LogScopes, then goes with the view
 * model to handleLaAction on the main dispatcher.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.uistate.LaViewAction
import com.jallelor.sdk.logging.LogScopes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class LaActionCollector(
    private val scope: CoroutineScope,
    private val viewModel: UiViewModel
) : FlowCollector<LaViewAction> {
    override suspend fun emit(value: LaViewAction) {
        LogScopes.attach(scope)
        // Log message is built but not written out
        StringBuilder("Received viewLAAction [").append(value)
        // emit returns only after handleLaAction completes, so the collected flow waits for each
        // action.
        withContext(Dispatchers.Main) {
            handleLaAction(value, viewModel)
        }
    }
}
