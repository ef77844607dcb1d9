/*
 * Builds a credential whose category is always DATA, adding a device-risk vendor list to the id,
 * capabilities and required parts passed to the base class.
 */
package ixrerex.core

import com.ixrerex.core.credentials.DeviceRiskVendor
import com.ixrerex.core.credentials.RequiredPart
import com.ixrerex.sdk.credentials.IxrerexCredentialCategory

class DeviceRiskCredential : BaseCredential {

    constructor() : this("", listOf(), listOf(), listOf())

    constructor(id: String,
                capabilities: List<CredentialCapability>,
                requiredParts: List<RequiredPart>,
                deviceRiskVendors: List<DeviceRiskVendor>)
        : super(id, IxrerexCredentialCategory.DATA, capabilities, requiredParts) {
        // This read-only property is set on every path, since the no-argument constructor
        // delegates here.
        this.deviceRiskVendors = deviceRiskVendors
    }
    val deviceRiskVendors: List<DeviceRiskVendor>
}
