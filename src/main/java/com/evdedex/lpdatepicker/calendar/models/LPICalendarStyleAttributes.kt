package com.evdedex.lpdatepicker.calendar.models

interface LPICalendarStyleAttributes {

    /** SINGLE: a tap selects one date; FREE_RANGE: a first tap sets the start, a second the end. */
    enum class DateSelectionMode {
        SINGLE,
        /**
         * In FREE_RANGE, a tap before the start or after a finished range starts a new range.
         */
        FREE_RANGE
    }
}
