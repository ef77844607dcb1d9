package com.evdedex.lpdatepicker

/** What the picker selects: one date, or a start and an end date. */
enum class Type {
    SINGLE,
    RANGE
}
