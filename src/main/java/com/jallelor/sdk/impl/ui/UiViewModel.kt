/*
 * Holds the liveness screen's observable state as flows and maps the session's view states and
 * actions onto them. Each handle function writes one field from what it receives, and the screen
 * reads the flows. startFlashing sends a Start event back to the session through viewEvents.
 */
package com.jallelor.sdk.impl.ui

import androidx.lifecycle.ViewModel
import com.jallelor.sdk.canny.CannyState
import com.jallelor.sdk.pipeline.GpaViewEvent
import com.jallelor.sdk.pipeline.GpaViewFlash
import com.jallelor.sdk.pipeline.GpaViewAction
import com.jallelor.sdk.uistate.GpaViewState
import com.jallelor.sdk.uistate.LaViewAction
import com.jallelor.sdk.uistate.LaViewState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** What the liveness screen shows; activeState is true while it flashes. */
internal class UiViewModel : ViewModel() {
    val activeState = MutableStateFlow(false)
    val cannyState = MutableStateFlow<CannyState?>(null)
    val lightingLevel = MutableStateFlow<Double?>(null)
    val flashState = MutableStateFlow<Int?>(null)
    val flash = MutableStateFlow<GpaViewFlash?>(null)
    val laState = MutableStateFlow<LaViewState?>(null)
    val result = MutableStateFlow<LaViewAction.ShowResult?>(null)
    /**
     * One slot of extra buffer lets tryEmit in startFlashing hand off Start without suspending; if
     * that slot is still full, tryEmit returns false and the event is not sent.
     */
    val viewEvents = MutableSharedFlow<GpaViewEvent>(extraBufferCapacity = 1)

    fun startFlashing() { viewEvents.tryEmit(GpaViewEvent.Start) }
}

internal fun handleGpaState(state: GpaViewState, viewModel: UiViewModel) {
    viewModel.cannyState.value = state.cannyState
}

internal fun handleGpaAction(action: com.jallelor.sdk.uistate.GpaViewAction, viewModel: UiViewModel) {
    when (action) {
        // ViewCanny and ViewIdle toggle activeState, the flag for whether the flashing screen is
        // shown.
        GpaViewAction.ViewCanny -> viewModel.activeState.value = true
        GpaViewAction.ViewIdle -> viewModel.activeState.value = false
        is GpaViewAction.ViewLightingUpdate -> viewModel.lightingLevel.value = action.level
        is GpaViewAction.ViewFlashState -> viewModel.flashState.value = action.flashState
    }
}

internal fun handleLaState(state: LaViewState, viewModel: UiViewModel) {
    viewModel.laState.value = state
}

internal fun handleLaAction(action: LaViewAction, viewModel: UiViewModel) {
    when (action) {
        is LaViewAction.ShowResult -> viewModel.result.value = action
    }
}
