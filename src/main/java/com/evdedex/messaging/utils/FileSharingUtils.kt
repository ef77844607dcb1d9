package com.evdedex.messaging.utils

import com.evdedex.messaging.background.filesharing.FileSharingType

/**
 * A FileSharingType added later is not a document until it is listed here.
 */
object FileSharingUtils {
    /** Documents are shown with a thumbnail; the rest (images) with a preview of the file. */
    @JvmStatic
    fun isDocumentType(type: FileSharingType) = type in setOf(FileSharingType.PDF, FileSharingType.DOCX, FileSharingType.XLSX,
        FileSharingType.PPTX, FileSharingType.TXT)
}
