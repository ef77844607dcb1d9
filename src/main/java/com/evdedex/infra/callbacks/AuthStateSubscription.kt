/*
 * Listener told of an auth state transition, with the old and new states and the old and new
 * consumers.
 */
package com.evdedex.infra.callbacks

import com.evdedex.infra.managers.ConsumerManager
import com.evdedex.infra.model.Consumer

public interface AuthStateSubscription {

    fun onAuthStateChanged(oldState: ConsumerManager.AuthState, newState: ConsumerManager.AuthState, oldConsumer: Consumer, newConsumer: Consumer)
}
