/*
 * Wraps each element in double quotes and joins them with the delimiter.
 */
package com.evdedex.messaging.utils

fun <T> Collection<T>.joinToSQLString(delimiter: CharSequence) = joinToString(delimiter) { "\"${it}\"" }
