package com.ixrerex.sdk.enums

enum class IxrerexScanMode { WEB }

enum class IxrerexScanStep { PREPARE, STARTED, DIGITAL_IDENTITY_VIEW, THIRD_PARTY_VERIFICATION, PROCESSING, CAN_FINISH, RETRY }

enum class IxrerexDataCenter { EU, US, SG }
