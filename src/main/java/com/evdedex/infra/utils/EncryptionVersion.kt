package com.evdedex.infra.utils

/**
 * How a stored value is encrypted; the ordinal is what gets persisted next to the value.
 */
enum class EncryptionVersion {
    /**
     * Ordinals are stored: add new versions at the end and never reorder.
     */
    NONE,
    VERSION_1
}
