package com.evdedex.infra.errors

/**
 * Codes that identify where an error was logged.
 */
enum class ErrorCode {
    /**
     * LPLog.e writes the name as it stands, so renaming a code changes the logged text.
     */
    ERR_00000054,
    ERR_00000055,
    ERR_000000A2,
    ERR_00000112,
    ERR_00000164,
    ERR_00000167,
    ERR_00000168,
    ERR_00000169,
    ERR_0000016A
}
