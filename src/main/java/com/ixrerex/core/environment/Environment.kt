package com.ixrerex.core.environment

import android.content.Context
import java.io.File

/**
 * CPU family and feature flags of the machine, read from os.arch and /proc/cpuinfo, with the codes
 * DeviceUtil decodes (families 1 ARM, 2 X86, 3 MIPS, 4 ARM64, 5 X86_64, 6 MIPS64).
 */
object CpuInfo {
    /**
     * Read once, on first use; an unreadable /proc/cpuinfo gives no flags and so a feature mask of
     * 0.
     */
    private val flags: Set<String> by lazy {
        runCatching { File("/proc/cpuinfo").readLines() }.getOrDefault(listOf())
            .flatMap {
                val value = it.substringAfter(':').trim()
                when {
                    // x86 kernels list "flags" and ARM kernels "Features", both space separated.
                    it.startsWith("flags") || it.startsWith("Features") -> value.split(' ')
                    // "CPU architecture: 7" becomes "armv7", the first ARM name below.
                    it.startsWith("CPU architecture") -> listOf("armv$value")
                    else -> listOf()
                }
            }.toSet()
    }

    @JvmStatic
    fun getCpuFamily(): Int = when (System.getProperty("os.arch")) {
        "arm", "armv7l" -> 1
        "x86", "i386", "i686" -> 2
        "mips" -> 3
        "aarch64", "arm64" -> 4
        "amd64", "x86_64" -> 5
        "mips64" -> 6
        else -> 0
    }

    @JvmStatic
    fun getCpuFeatures(): Int {
        // Bit i of the mask stands for names[i], so the order of these lists is part of the codes.
        val names = when (getCpuFamily()) {
            1 -> listOf("armv7", "vfpv3", "neon", "ldrex", "vfpv2", "vfpd32", "half", "vfpv4", "neon_fma", "idiva", "idivt",
                "iwmmxt", "aes", "pmull", "sha1", "sha2", "crc32")
            4 -> listOf("fp", "asimd", "aes", "pmull", "sha1", "sha2", "crc32")
            2, 5 -> listOf("ssse3", "popcnt", "movbe")
            else -> listOf()
        }
        var mask = 0
        // ARM64 with fp, asimd and aes gives 0b111 = 7; the MIPS families always give 0.
        names.forEachIndexed { i, n -> if (n in flags) mask = mask or (1 shl i) }
        return mask
    }
}

object Environment {
    /**
     * True when the CPU facts can be had on this machine.
     */
    @JvmStatic
    fun loadCpuInfoLib(context: Context): Boolean = CpuInfo.getCpuFamily() != 0

    /**
     * Where the SDK keeps the session's files, in the app's private storage.
     */
    @JvmStatic
    fun getDataDirectory(context: Context): File = File(context.filesDir, "ixrerex").apply { mkdirs() }
}
