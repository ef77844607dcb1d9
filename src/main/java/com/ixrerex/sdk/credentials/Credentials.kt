/*
 * Credential types; an ID credential always has category ID and two empty lists.
 */
package com.ixrerex.sdk.credentials

import ixrerex.core.BaseCredential

enum class IxrerexCredentialCategory { ID, DATA }

interface IxrerexCredential

class IxrerexIDCredential(id: String) : BaseCredential(id, IxrerexCredentialCategory.ID, listOf(), listOf()) {
    override fun toString() = "IxrerexIDCredential($id)"
}
