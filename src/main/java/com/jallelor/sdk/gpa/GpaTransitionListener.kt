/*
 * Carries out the side effects of the GpaSession state machine. Invalid transitions are skipped,
 * and each valid side effect runs in a new coroutine in the session's scope. Frame actions call
 * back into the session, while view and flash actions emit on its shared flows.
 */
package com.jallelor.sdk.gpa

import com.jallelor.sdk.pipeline.GpaViewFlash
import com.jallelor.sdk.utils.Logger
import com.tinder.StateMachine
import kotlinx.coroutines.launch

internal class GpaTransitionListener(
    private val builder: StateMachine.GraphBuilder<GpaSession.State, GpaSession.Event, GpaSession.Action>,
    private val session: GpaSession
) : (StateMachine.Transition<GpaSession.State, GpaSession.Event, GpaSession.Action>) ->
Unit {
  override fun invoke(transition: StateMachine.Transition<GpaSession.State, GpaSession.Event, GpaSession.Action>) {
    val validTransition =
        transition as? StateMachine.Transition.Valid<GpaSession.State, GpaSession.Event, GpaSession.Action>
            ?: return
    val effect = validTransition.sideEffect
    Logger.d(builder, "GPATransition: ${validTransition.toState}, $effect")
    // Because of this launch, transition returns before the frame is processed or the view flow is
    // emitted to.
    session.launch {
      when (effect) {
        is GpaSession.Action.ProcessCannyFrame -> session.processCannyFrame(effect.frame)
        is GpaSession.Action.ProcessFlashingFrame -> session.processFlashingFrame(effect.frame)
        is GpaSession.Action.SendView -> session.gpaViewState.emit(effect.gpaViewState)
        is GpaSession.Action.FlashWithColor -> session.gpaViewFlashWithColor.emit(
            GpaViewFlash(
                effect.event.color,
                effect.event.progress,
                effect.event.estimatedDurationMillis,
                effect.event.fadeOutIfNeeded
            )
        )
        GpaSession.Action.TickAction -> {}
        // A transition with no side effect, such as ResetEvent, gives null here.
        null -> {}
      }
    }
  }
}
