/*
 * Callback contract for receiving library log messages along with their level.
 */
package com.evdedex.lp_structured_content.logger

interface StructuredContentLog {
    /**
     * Logs messages
     */
    fun log(level: SCLogLevel, message: String)
}
