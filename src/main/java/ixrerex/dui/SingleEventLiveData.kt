/*
 * Delivers each value set on this LiveData at most once, no matter how many times observers are
 * attached or how often the lifecycle becomes active again.
 */
package ixrerex.dui

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

internal class SingleEventLiveData<T> : MutableLiveData<T>() {

    //true while a set value has not yet been delivered to an observer
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    @MainThread
    override fun setValue(value: T) {
        pending.set(true)
        super.setValue(value)
    }
}
