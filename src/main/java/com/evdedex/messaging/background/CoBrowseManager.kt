package com.evdedex.messaging.background

import com.evdedex.messaging.model.CoBrowseMetadata
import java.util.concurrent.ConcurrentHashMap

/**
 * The open co-browse dialogs (voice and video calls) of each brand, by dialog id.
 */
class CoBrowseManager private constructor() {
    /**
     * Keyed "brandId/dialogId", so equal dialog ids of two brands stay apart.
     */
    private val dialogs = ConcurrentHashMap<String, CoBrowseMetadata>()

    fun getMetadata(brandId: String, dialogId: String?): CoBrowseMetadata? = dialogs["$brandId/$dialogId"]

    /** Keeps the dialog's metadata while it is open; a closed dialog is forgotten. */
    fun update(brandId: String, metadata: CoBrowseMetadata, open: Boolean) {
        if (open) dialogs["$brandId/${metadata.dialogId}"] = metadata else dialogs.remove("$brandId/${metadata.dialogId}")
    }

    companion object {
        @JvmField
        val instance = CoBrowseManager()
    }
}
