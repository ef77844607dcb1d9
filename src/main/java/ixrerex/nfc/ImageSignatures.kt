/*
 * Holds the byte sequences that begin JPEG and JPEG 2000 data, for matching against the first
 * bytes of a buffer. The two getters hand out the same private list instances on every call.
 */
package ixrerex.nfc

import com.ixrerex.core.util.byteArrayOfInts

object ImageSignatures {
    // JPEG start-of-image markers
    private val jpegSignatures = listOf(
        byteArrayOfInts(0xFF, 0xD8, 0xFF, 0xDB),
        byteArrayOfInts(0xFF, 0xD8, 0xFF, 0xE0),
        byteArrayOfInts(0xFF, 0xD8, 0xFF, 0xEE),
        byteArrayOfInts(0xFF, 0xD8, 0xFF, 0xE1)
    )
    
    // JPEG 2000 signature box and codestream markers
    private val jpeg2000Signatures = listOf(
        byteArrayOfInts(0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, 0x87, 0x0A),
        byteArrayOfInts(0xFF, 0x4F, 0xFF, 0x51)
    )
    
    val jpeg2000: List<ByteArray>
        get() = jpeg2000Signatures
    
    val jpeg: List<ByteArray>
        get() = jpegSignatures
}
