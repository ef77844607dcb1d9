/*
 * Checks that FailureReason entries, in declaration order, map to codes 101 to 111, then 100.
 */
package ixrerex.jallelor

import com.jallelor.sdk.JalleLor.FailureReason
import org.junit.Assert.assertEquals
import org.junit.Test

class JalleLorErrorMapperTest {
    @Test
    fun reasonsMapToTheirCodesAndOthersTo100() {
        assertEquals((101..111).toList() + 100, FailureReason.entries.map { getErrorCode(it) })
    }
}
