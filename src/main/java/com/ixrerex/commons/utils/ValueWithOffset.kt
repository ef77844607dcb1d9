/*
 * A value of type T paired with an offset of the same type.
 */
package com.ixrerex.commons.utils

interface ValueWithOffset<T> {
    val value: T
    val offset: T
}
