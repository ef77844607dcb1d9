package com.evdedex.infra

/**
 * A unit of work that runs when execute is called.
 */
interface Command {
    /**
     * There is no result or error channel, so failures must be handled inside execute.
     */
    fun execute()
}
