package ixrerex.core

import com.ixrerex.core.plugins.Plugin

interface PluginRegistry {
    /**
     * T is chosen by the caller and must match the plugin class the module names.
     */
    fun <T : Plugin> getPlugin(pluginModule: PluginModule): T?
    fun hasPlugin(pluginModule: PluginModule): Boolean
    fun isDependencyAvailable(pluginDependency: PluginDependency): Boolean
    fun unloadAll()
}

/**
 * Libraries a plugin needs, each by a class that it brings.
 */
enum class PluginDependency(val className: String) {
    JMRTD("org.jmrtd.PassportService"),
    TENSORFLOW_LITE("org.tensorflow.lite.Interpreter"),
    MLKIT_BARCODE("com.google.mlkit.vision.barcode.BarcodeScanning"),
}

/**
 * The SDK's plugins, by class name, with the libraries each needs.
 */
enum class PluginModule(val className: String, val dependencies: List<PluginDependency> = listOf()) {
    /**
     * With no dependencies listed, none of PluginDependency's libraries are required.
     */
    DIGITAL_IDENTITY("com.ixrerex.digitalidentity.DigitalIdentityPlugin"),
    NFC("com.ixrerex.core.extraction.nfc.NfcPlugin", listOf(PluginDependency.JMRTD)),
    DOC_FINDER("com.ixrerex.core.extraction.docfinder.DocFinderPlugin", listOf(PluginDependency.TENSORFLOW_LITE)),
    BARCODE_VISION("com.ixrerex.core.extraction.barcode.vision.BarcodeVisionPlugin", listOf(PluginDependency.MLKIT_BARCODE)),
}
