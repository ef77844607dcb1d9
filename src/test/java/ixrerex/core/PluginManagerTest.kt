/*
 * Checks the plugin manager's caching and availability rules. A plugin instance is reused until
 * unloadAll. For every PluginModule, a plugin is reported and given only when all its dependencies
 * are available and its class loads.
 */
package ixrerex.core

import com.ixrerex.core.plugins.Plugin
import com.ixrerex.digitalidentity.DigitalIdentityPlugin
import org.junit.Assert.*
import org.junit.Test

class PluginManagerTest {
    private val manager = PluginManager()

    @Test
    fun createsEachPluginOnceUntilUnloaded() {
        val plugin = manager.getPlugin<DigitalIdentityPlugin>(PluginModule.DIGITAL_IDENTITY)
        assertNotNull(plugin)
        assertSame(plugin, manager.getPlugin<DigitalIdentityPlugin>(PluginModule.DIGITAL_IDENTITY))
        assertTrue(manager.hasPlugin(PluginModule.DIGITAL_IDENTITY))
        manager.unloadAll()
        // After unloadAll, the next get builds a new instance.
        assertNotSame(plugin, manager.getPlugin<DigitalIdentityPlugin>(PluginModule.DIGITAL_IDENTITY))
    }

    @Test
    fun pluginWithAMissingDependencyOrClassIsNotGiven() {
        for (module in PluginModule.values()) {
            val depsMet = module.dependencies.all { manager.isDependencyAvailable(it) }
            // Class.forName throws when the class is not on the test classpath.
            val classThere = runCatching { Class.forName(module.className) }.isSuccess
            assertEquals(module.name, depsMet && classThere, manager.hasPlugin(module))
            if (!depsMet || !classThere) assertNull(module.name, manager.getPlugin<Plugin>(module))
        }
    }
}
