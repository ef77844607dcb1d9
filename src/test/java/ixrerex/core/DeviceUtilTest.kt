/*
 * Compares DeviceUtil's answers with the machine and the Robolectric environment running the test.
 * CPU family and feature names are checked against os.arch and /proc/cpuinfo. The animation, debug
 * and dark-mode answers are checked against settings, application flags and resource qualifiers
 * that the tests change themselves.
 */
package ixrerex.core

import android.content.pm.ApplicationInfo
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceUtilTest {
    private val util = DeviceUtil()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JVM architecture name, such as "amd64" or "aarch64".
     */
    private val arch = System.getProperty("os.arch")
    /**
     * CPU flags from /proc/cpuinfo: the words after the colon on "flags" lines (x86) or "Features"
     * lines (ARM); reading the file needs a Linux host.
     */
    private val flags = File("/proc/cpuinfo").readLines().filter { it.startsWith("flags") || it.startsWith("Features") }
        .flatMap { it.substringAfter(':').trim().split(' ') }.toSet()

    @Test
    fun cpuFamilyAndFeaturesAreThisMachines() {
        when (arch) {
            "amd64", "x86_64" -> {
                assertEquals("X86_64", util.cpuFamilyName)
                // An x86-64 machine gives an empty feature string.
                assertEquals("", util.cpuFeatureNames) // only ARM, ARM64 and X86 name their features
            }
            "aarch64" -> {
                assertEquals("ARM64", util.cpuFamilyName)
                // Uppercase names of the listed features this CPU has, each followed by a space,
                // e.g. "FP ASIMD " when only fp and asimd appear.
                val expected = listOf("fp" to "FP", "asimd" to "ASIMD", "aes" to "AES", "pmull" to "PMULL", "sha1" to "SHA1",
                    "sha2" to "SHA2", "crc32" to "CRC32").filter { it.first in flags }.joinToString("") { it.second + " " }
                assertEquals(expected, util.cpuFeatureNames)
            }
        }
        val intel = util.cpuFamilyName.startsWith("X86")
        // With false, x86 families are expected to be unsupported and all others supported; with
        // true, any family is accepted.
        assertEquals(!intel, util.isSupportedPlatform(context, false))
        assertTrue(util.isSupportedPlatform(context, true))
    }

    @Test
    fun animationsAreOffWhenAnyScaleIsZeroOrNoContext() {
        assertTrue(util.areAnimationsEnabled(context))
        assertFalse(util.areAnimationsEnabled(null))
        // Setting only the transition scale to zero is enough to report animations as off.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE, 0f)
        assertFalse(util.areAnimationsEnabled(context))
    }

    @Test
    fun debuggableFollowsTheApplicationFlag() {
        // Clears and then sets FLAG_DEBUGGABLE on the shared application info; isDebug follows
        // that bit, and a null context gives false.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertFalse(util.isDebug(context))
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(util.isDebug(context))
        assertFalse(util.isDebug(null))
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeFollowsTheNightQualifier() {
        // The "night" qualifier puts the configuration in night mode.
        assertTrue(util.isDarkModeActive(context))
    }

    @Test
    fun noDarkModeByDefault() {
        assertFalse(util.isDarkModeActive(context))
    }
}
