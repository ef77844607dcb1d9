/*
 * Checks that the LA and GPA collectors forward states and actions to UiViewModel and ignore null
 * states. onUi runs each emission on the default dispatcher while pumping the main looper for up
 * to 2 seconds. This way, work the collector hands to the main thread completes before the next
 * step.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.pumpMain
import com.jallelor.sdk.uistate.LaViewAction
import com.jallelor.sdk.uistate.LaViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val viewModel = UiViewModel()

    private fun onUi(block: suspend () -> Unit) {
        val job = scope.launch { block() }
        pumpMain(2000) { job.isCompleted }
    }

    @Test
    fun laStatesAndActionsReachTheViewModelAndNullStatesAreDropped() {
        onUi { LaStateCollector(scope, viewModel).emit(LaViewState.CAPTURING) }
        // A null state after CAPTURING leaves CAPTURING in place.
        onUi { LaStateCollector(scope, viewModel).emit(null) }
        onUi { LaActionCollector(scope, viewModel).emit(LaViewAction.ShowResult(false, JalleLor.FailureReason.TOO_DARK)) }
        // A null GPA state leaves activeState at the true value set here.
        viewModel.activeState.value = true
        onUi { GpaStateCollector(scope, viewModel).emit(null) }
        assertEquals(LaViewState.CAPTURING, viewModel.laState.value)
        assertEquals(LaViewAction.ShowResult(false, JalleLor.FailureReason.TOO_DARK), viewModel.result.value)
        assertEquals(true, viewModel.activeState.value)
    }
}
