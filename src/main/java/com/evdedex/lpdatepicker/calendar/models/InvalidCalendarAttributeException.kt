/*
 * An IllegalArgumentException subtype whose message is required and non-null.
 */
package com.evdedex.lpdatepicker.calendar.models

class InvalidCalendarAttributeException(override val message: String) :
    IllegalArgumentException(message)
