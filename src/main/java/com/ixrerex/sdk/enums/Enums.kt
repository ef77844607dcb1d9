package com.ixrerex.sdk.enums

enum class IxrerexScanMode { WEB, CAMERA }

enum class IxrerexScanStep { PREPARE, STARTED, DIGITAL_IDENTITY_VIEW, THIRD_PARTY_VERIFICATION, PROCESSING, CAN_FINISH, RETRY, EXTRACTION_UPDATE }

enum class IxrerexDataCenter { EU, US, SG }

enum class IxrerexFallbackReason { LOW_PERFORMANCE }
