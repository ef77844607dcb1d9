/*
 * Same shape as Pitch: an Int value and Int offset, serializable.
 */
package com.ixrerex.liveness.dto

import com.ixrerex.commons.utils.ValueWithOffset

import java.io.Serializable

data class Yaw(
    override val value: Int,
    override val offset: Int
) : ValueWithOffset<Int>, Serializable
