package ixrerex.nfc

object ImageMimeTypes {
    fun getJpgMimeType() = "image/jpeg"
    fun getJpeg2000MimeType() = "image/jp2"

    /**
     * The mime type that the data's leading bytes show; anything else is application/octet-stream.
     */
    fun of(data: ByteArray): String {
        // A signature longer than the data never matches, so short data falls to octet-stream.
        fun matches(signatures: List<ByteArray>) = signatures.any { s -> data.size >= s.size && s.indices.all { data[it] == s[it] } }
        return when {
            // Checked in order; the first match wins.
            matches(ImageSignatures.jpeg) -> getJpgMimeType()
            matches(ImageSignatures.jpeg2000) -> getJpeg2000MimeType()
            else -> "application/octet-stream"
        }
    }
}
