package com.evdedex.messaging.model

import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.messaging.controller.AccountsController

/**
 * Calls [callback] once the brand is signed in: at once with an active consumer or a token, later
 * when a connecting account gets its token.
 */
class SynchronizedAuthenticationCompletedCallback(
    private val accountsController: AccountsController,
    private val brandId: String,
    private val callback: ICallback<Void?, Exception>
) {
    /** False when there is nothing to wait for: no account and no active consumer. */
    fun executeWithReturnValue(): Boolean {
        val account = accountsController.getAccount(brandId)
        // An empty token with an active consumer counts as signed in. This also covers a brand
        // with no account at all.
        if (account?.token.isNullOrEmpty() && Infra.instance.consumerManager.hasActiveConsumer()) {
            callback.onSuccess(null)
            return true
        }
        // With no account and no active consumer, the callback is never called.
        account ?: return false
        account.runWhenAuthenticated { callback.onSuccess(null) }
        return true
    }
}
