package com.evdedex.infra.analytics

/**
 * One named value of an analytics event; the value may be null.
 */
class EventProperty<T>(val name: String, val value: T?)
