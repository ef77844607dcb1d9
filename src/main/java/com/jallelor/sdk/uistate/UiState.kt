package com.jallelor.sdk.uistate

import com.jallelor.sdk.JalleLor

/** What the screen is told to do; the session's pipeline.GpaViewAction implements it. */
internal interface GpaViewAction {
    interface ViewFlashState : GpaViewAction
}

/**
 * An alias, not a new type: uistate and pipeline code share one class.
 */
internal typealias GpaViewState = com.jallelor.sdk.pipeline.GpaViewState

/** Where the liveness assurance stands: getting the claim, capturing, waiting for the verdict. */
internal enum class LaViewState { CLAIMING, CAPTURING, VERIFYING }

internal sealed class LaViewAction {
    data class ShowResult(val passed: Boolean, val reason: JalleLor.FailureReason?) : LaViewAction()
}
