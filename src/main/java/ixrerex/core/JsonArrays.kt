package ixrerex.core

import org.json.JSONArray

/**
 * Maps each element of the array, in order.
 */
internal fun <R> JSONArray.map(transform: (Any) -> R): List<R> = List(length()) { transform(get(it)) }
