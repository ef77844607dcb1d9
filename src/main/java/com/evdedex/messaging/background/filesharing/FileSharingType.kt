package com.evdedex.messaging.background.filesharing

/**
 * The kinds of file the consumer can share, by extension.
 */
enum class FileSharingType(vararg val extensions: String) {
    /**
     * UNKNOWN has no extensions, so no lookup matches it; it is only the fallback.
     */
    JPG("jpg", "jpeg"), PNG("png"), GIF("gif"), PDF("pdf"), DOCX("docx"), XLSX("xlsx"), PPTX("pptx"), TXT("txt"), UNKNOWN;

    companion object {
        /** The type of a lower-case extension; UNKNOWN for any other. */
        @JvmStatic
        fun getFileTypeFromExtension(extension: String): FileSharingType = values().firstOrNull { extension in it.extensions } ?: UNKNOWN
    }
}
