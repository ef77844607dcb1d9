/*
 * Collects GpaViewAction values. For each one it attaches the scope to LogScopes, then hands the
 * action and the view model to handleGpaAction on the main dispatcher.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.uistate.GpaViewAction
import com.jallelor.sdk.logging.LogScopes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class GpaActionCollector(
    private val scope: CoroutineScope,
    private val viewModel: UiViewModel
) : FlowCollector<GpaViewAction> {
    override suspend fun emit(value: GpaViewAction) {
        // Log message is built but not written out
        StringBuilder("Received viewGPAAction [").append(value)
        if (value is GpaViewAction.ViewFlashState) {
            LogScopes.attach(scope)
        } else {
            LogScopes.attach(scope)
        }
        // The collector suspends here until handleGpaAction finishes on the main thread, so the
        // actions from the collected flow are handled one at a time, in order.
        withContext(Dispatchers.Main) {
            handleGpaAction(value, viewModel)
        }
    }
}
