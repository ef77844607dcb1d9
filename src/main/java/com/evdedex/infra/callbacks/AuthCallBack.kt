/*
 * Receives authentication results: success, failure with a nullable error, or a switch to a
 * nullable new consumer.
 */
package com.evdedex.infra.callbacks

import com.evdedex.infra.model.Consumer
import com.evdedex.infra.model.errors.AuthError

interface AuthCallBack {
    fun onAuthSuccess(consumer: Consumer)

    fun onAuthFailed(error: AuthError?)

    fun onConsumerSwitch(oldConsumer: Consumer, newConsumer: Consumer?)
}
