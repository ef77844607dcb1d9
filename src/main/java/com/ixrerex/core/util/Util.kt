/*
 * Small helpers for class lookup, the current locale, device utilities, synchronized lists and
 * byte arrays.
 */
package com.ixrerex.core.util

import android.content.Context
import com.ixrerex.core.interfaces.DeviceUtilInterface
import ixrerex.core.DeviceUtil
import java.util.Collections
import java.util.Locale

object ReflectionUtil {
    /**
     * Returns null instead of throwing when the class is absent or cannot be linked.
     */
    fun getClass(className: String): Class<*>? =
        try { Class.forName(className) } catch (e: ClassNotFoundException) { null } catch (e: LinkageError) { null }

    fun hasClass(className: String) = getClass(className) != null
}

object LocaleUtil {
    fun getLocale(context: Context): Locale? = context.resources.configuration.locales.get(0)
}

fun Locale.getBcp47(): String = toLanguageTag()

fun getDeviceUtil(): DeviceUtilInterface = DeviceUtil()

fun <T> concurrentMutableListOf(): MutableList<T> = Collections.synchronizedList(ArrayList())

/**
 * Each Int keeps only its low 8 bits, e.g. 255 becomes -1 and 256 becomes 0.
 */
fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { ints[it].toByte() }
