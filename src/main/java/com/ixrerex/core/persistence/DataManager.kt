package com.ixrerex.core.persistence

import com.ixrerex.core.model.StaticModel

/**
 * Holds one instance of each StaticModel for the session; a model with a no-argument constructor is
 * created on first use.
 */
class DataManager {
    private val models = HashMap<Class<*>, StaticModel>()

    /**
     * Synchronized with put, so two threads asking for the same class get one instance.
     */
    @Synchronized
    fun <T : StaticModel> get(type: Class<T>): T =
        type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })

    inline fun <reified T : StaticModel> get(): T = get(T::class.java)

    @Synchronized
    fun put(model: StaticModel) {
        // Keyed by the runtime class, so a subclass instance does not answer a get for its parent
        // class.
        models[model.javaClass] = model
    }

    @Synchronized
    fun <T : StaticModel> put(type: Class<T>, model: T) {
        models[type] = model
    }
}
