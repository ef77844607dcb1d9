/*
 * Base for the SDK's credentials, carrying each one's id, category, capabilities and required
 * parts as fixed values.
 */
package ixrerex.core

import com.ixrerex.core.credentials.RequiredPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexCredentialCategory

data class CredentialCapability(val name: String)

abstract class BaseCredential(
    val id: String,
    val category: IxrerexCredentialCategory,
    val capabilities: List<CredentialCapability>,
    val requiredParts: List<RequiredPart>
) : IxrerexCredential
