/*
 * Checks that each LPLog level writes to Android Log at the matching priority, as recorded by
 * Robolectric's ShadowLog, and that mask depends on the global masking switch. tearDown turns
 * masking back on, because the switch is shared static state that would otherwise carry over into
 * later tests.
 */
package com.evdedex.infra.log

import android.util.Log
import com.evdedex.infra.errors.ErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LPLogTest {
    @After
    fun tearDown() {
        LPLog.isDataMaskingEnabled = true
    }

    @Test
    fun writesThroughAndroidLog() {
        val failure = IllegalStateException("boom")
        LPLog.v("T", "v")
        LPLog.d("T", "d")
        LPLog.i("T", "i", failure)
        LPLog.w("T", "w")
        LPLog.e("T", "e")
        // The coded overload puts the error code's name in front of the message, as "CODE:
        // message", and passes the throwable through.
        LPLog.e("T", ErrorCode.ERR_00000054, "coded", failure)

        val logs = ShadowLog.getLogsForTag("T")
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), logs.map { it.type })
        assertEquals(listOf("v", "d", "i", "w", "e", "ERR_00000054: coded"), logs.map { it.msg })
        assertSame(failure, logs[2].throwable)
        assertSame(failure, logs[5].throwable)
    }

    @Test
    fun maskHidesPersonalDataUnlessTurnedOff() {
        // While masking is on, the given string comes back as eight asterisks.
        assertEquals("********", LPLog.mask("jane@example.org"))
        LPLog.isDataMaskingEnabled = false
        assertEquals("jane@example.org", LPLog.mask("jane@example.org"))
    }
}
