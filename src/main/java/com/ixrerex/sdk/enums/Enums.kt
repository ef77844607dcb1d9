/*
 * Enums the host sees: scan modes, the steps a scan part reports, NFC progress updates, data
 * centres and fallback reasons.
 */
package com.ixrerex.sdk.enums

enum class IxrerexScanMode { WEB, CAMERA, NFC }

enum class IxrerexScanStep { PREPARE, ATTACH_ACTIVITY, STARTED, DIGITAL_IDENTITY_VIEW, THIRD_PARTY_VERIFICATION, PROCESSING, CAN_FINISH, RETRY, EXTRACTION_UPDATE }

enum class IxrerexScanUpdate { NFC_EXTRACTION_STARTED, NFC_EXTRACTION_PROGRESS, NFC_EXTRACTION_FINISHED }

enum class IxrerexDataCenter { EU, US, SG }

enum class IxrerexFallbackReason { LOW_PERFORMANCE }
