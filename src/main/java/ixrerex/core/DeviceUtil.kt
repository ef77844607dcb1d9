/*
 * Turns the numeric CPU family and feature bitmask from CpuInfo into readable names, reads
 * animation, night-mode and debuggable state from a Context, and decides whether the CPU is one
 * the app can run on. The two CPU properties are getters, so every read queries CpuInfo again and
 * nothing is cached in the instance. isSupportedPlatform must load the cpu info library through
 * Environment before it reads those properties, and it returns false without reading them when
 * that load fails. The Context-based checks do not depend on each other or on the CPU code.
 */
package ixrerex.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.provider.Settings
import com.ixrerex.core.environment.CpuInfo
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.interfaces.DeviceUtilInterface

class DeviceUtil : DeviceUtilInterface {

    /**
     * Returns the cpuFamily as a String, one of
     *
     * <ul>
     * <li>ARM</li>
     * <li>ARM64</li>
     * <li>X86</li>
     * <li>X86_64</li>
     * <li>MIPS</li>
     * <li>MIPS64</li>
     * </ul>
     *
     * or "UNKNOWN (family)" for any other family code.
     */
    val cpuFamilyName: String
        get() {
            // Any code outside the six listed below falls to the else branch, so a family of 7
            // gives "UNKNOWN (7)".
            val cpuFamily = CpuInfo.getCpuFamily()
            // family codes as reported by CpuInfo
            return when (cpuFamily) {
                1 -> "ARM"
                4 -> "ARM64"
                2 -> "X86"
                5 -> "X86_64"
                3 -> "MIPS"
                6 -> "MIPS64"
                else -> "UNKNOWN (" + cpuFamily + ")"
            }
        }

    /**
     * Builds the list by testing each bit of the CpuInfo feature mask, and every name keeps a
     * trailing space, so family 1 with mask 0x5 gives "ARMv7 NEON ". Families without a branch
     * here, or a mask with none of the tested bits set, give an empty string.
     */
    val cpuFeatureNames: String
        get() {
            val cpuFamily = CpuInfo.getCpuFamily()
            val cpuFeatures = CpuInfo.getCpuFeatures()
            var features = ""
            // The same bit means a different feature in each family: 0x4 is NEON for family 1, AES
            // for family 4 and MOVBE for family 2. The mask can only be read together with the
            // family code.
            when (cpuFamily) {
                1 -> {
                    /*
                     * AARCH32 features
                     */
                    if ((cpuFeatures and 0x1) == 0x1) {
                        features += "ARMv7 "
                    }
                    if ((cpuFeatures and 0x2) == 0x2) {
                        features += "VFPv3 "
                    }
                    if ((cpuFeatures and 0x4) == 0x4) {
                        features += "NEON "
                    }
                    if ((cpuFeatures and 0x8) == 0x8) {
                        features += "LDREX_STREX "
                    }
                    if ((cpuFeatures and 0x10) == 0x10) {
                        features += "VFPv2 "
                    }
                    if ((cpuFeatures and 0x20) == 0x20) {
                        features += "VFP_D32 "
                    }
                    if ((cpuFeatures and 0x40) == 0x40) {
                        features += "VFP_FP16 "
                    }
                    if ((cpuFeatures and 0x80) == 0x80) {
                        features += "VFP_FMA "
                    }
                    if ((cpuFeatures and 0x100) == 0x100) {
                        features += "NEON_FMA "
                    }
                    if ((cpuFeatures and 0x200) == 0x200) {
                        features += "IDIV_ARM "
                    }
                    if ((cpuFeatures and 0x400) == 0x400) {
                        features += "IDIV_THUMB2 "
                    }
                    if ((cpuFeatures and 0x800) == 0x800) {
                        features += "iWMMXt "
                    }
                    if ((cpuFeatures and 0x1000) == 0x1000) {
                        features += "AES "
                    }
                    if ((cpuFeatures and 0x2000) == 0x2000) {
                        features += "PMULL "
                    }
                    if ((cpuFeatures and 0x4000) == 0x4000) {
                        features += "SHA1 "
                    }
                    if ((cpuFeatures and 0x8000) == 0x8000) {
                        features += "SHA2 "
                    }
                    if ((cpuFeatures and 0x10000) == 0x10000) {
                        features += "CRC32 "
                    }
                }
                4 -> {
                    /*
                     * AARCH64 features
                     */
                    if ((cpuFeatures and 0x1) == 0x1) {
                        features += "FP "
                    }
                    if ((cpuFeatures and 0x2) == 0x2) {
                        features += "ASIMD "
                    }
                    if ((cpuFeatures and 0x4) == 0x4) {
                        features += "AES "
                    }
                    if ((cpuFeatures and 0x8) == 0x8) {
                        features += "PMULL "
                    }
                    if ((cpuFeatures and 0x10) == 0x10) {
                        features += "SHA1 "
                    }
                    if ((cpuFeatures and 0x20) == 0x20) {
                        features += "SHA2 "
                    }
                    if ((cpuFeatures and 0x40) == 0x40) {
                        features += "CRC32 "
                    }
                }
                2 -> {
                    /*
                     * X86 features
                     */
                    if ((cpuFeatures and 0x1) == 0x1) {
                        features += "SSSE3 "
                    }
                    if ((cpuFeatures and 0x2) == 0x2) {
                        features += "POPCNT "
                    }
                    if ((cpuFeatures and 0x4) == 0x4) {
                        features += "MOVBE "
                    }
                }
            }

            // Callers match single names in this string with contains(), so the order of names and
            // the trailing spaces do not affect those checks.
            return features
        }

    /**
     * Returns false for a null context, and also when any one of the three global animation scales
     * is 0. A setting that is not present is read as 1.0, so it does not count as disabled.
     */
    override fun areAnimationsEnabled(context: Context?): Boolean {
        try {
            if (context != null) {
                if (Settings.Global.getFloat(
                        context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE,
                        1.0f
                    ) == 0f ||
                    Settings.Global.getFloat(
                        context.contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE,
                        1.0f
                    ) == 0f ||
                    Settings.Global.getFloat(
                        context.contentResolver, Settings.Global.WINDOW_ANIMATION_SCALE,
                        1.0f
                    ) == 0f
                ) {
                    return false
                }
            }
        } catch (ex: Exception) {
            // Settings could not be read -> animations are treated as enabled
        }

        // Reached when none of the scales is 0 or when reading a setting threw. With a non-null
        // context, both cases give true.
        return context != null
    }

    override fun isDarkModeActive(context: Context): Boolean {
        // Masks uiMode down to its night bits before comparing, so the other uiMode bits, such as
        // the UI type, do not affect the result.
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    override fun isDebug(context: Context?): Boolean {
        // A null context or a null applicationInfo falls back to flags 0, which makes the result
        // false.
        val flags = context?.applicationInfo?.flags ?: 0
        return 0 != flags and ApplicationInfo.FLAG_DEBUGGABLE
    }

    override fun isSupportedPlatform(context: Context, useIntel: Boolean): Boolean {
        // attempt to load cpu info lib
        if (!Environment.loadCpuInfoLib(context)) {
            return false
        }

        // 32-bit ARM qualifies only when both ARMv7 and NEON appear among the feature names. For
        // example, mask 0x1 alone gives "ARMv7 " and is rejected.
        val isArm = cpuFamilyName == "ARM" && cpuFeatureNames.contains("ARMv7") && cpuFeatureNames.contains("NEON")
        val isArm64 = cpuFamilyName == "ARM64"
        // x86 families count only when the caller passes useIntel as true. MIPS, MIPS64 and
        // unknown families never qualify.
        val isX86 = cpuFamilyName == "X86" && useIntel
        val isX86_64 = cpuFamilyName == "X86_64" && useIntel

        return isArm || isArm64 || isX86 || isX86_64
    }
}
