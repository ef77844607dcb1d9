/*
 * Name-only data classes, so two with equal names compare equal.
 */
package com.ixrerex.core.credentials

data class RequiredPart(val name: String)

data class DeviceRiskVendor(val name: String)
