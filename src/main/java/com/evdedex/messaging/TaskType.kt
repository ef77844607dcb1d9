package com.evdedex.messaging

/**
 * The connection step that failed.
 */
enum class TaskType {
    CSDS, ACCDN_CONNECTORS, INVALID_CERTIFICATE
}
