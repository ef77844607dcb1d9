package ixrerex.core

import com.ixrerex.core.plugins.Plugin
import com.ixrerex.core.util.ReflectionUtil
import java.util.EnumMap

/**
 * Creates plugins lazily by reflection and caches one instance per module until unloadAll.
 */
class PluginManager : PluginRegistry {

    private val lock = Any()
    private val plugins = EnumMap<PluginModule, Plugin>(PluginModule::class.java)

    override fun <T : Plugin> getPlugin(pluginModule: PluginModule): T? {
        // Dependencies are checked before taking the lock; each check takes the lock on its own,
        // which the same thread may re-enter.
        if (!areDependenciesMet(pluginModule.dependencies)) {
            return null
        }

        synchronized(lock) {
            var plugin = plugins[pluginModule]
            if (plugin == null) {
                val clazz = ReflectionUtil.getClass(pluginModule.className)

                try {
                    // Any failure during instantiation, such as no accessible no-arg constructor
                    // or a failing constructor, yields null and nothing is cached, so a later call
                    // tries again.
                    plugin = clazz?.newInstance() as Plugin?
                } catch (e: Exception) {
                    return null
                }

                if (plugin != null) {
                    plugins[pluginModule] = plugin
                } else {
                    return null
                }
            }

            // The cast is not checked here; a wrong T surfaces as ClassCastException at the
            // caller.
            @Suppress("UNCHECKED_CAST")
            return plugin as T?
        }
    }

    /**
     * Tests if a plugin can be safely accessed.
     *
     * @param pluginModule
     * The PluginModule which references the plugin.
     * @return true if plugin is on classpath and all plugin dependencies are met and can be safely used, false otherwise.
     */
    override fun hasPlugin(pluginModule: PluginModule): Boolean {
        synchronized(lock) {
            return (ReflectionUtil.hasClass(pluginModule.className) && areDependenciesMet(pluginModule.dependencies))
        }
    }

    /**
     * Tests if a dependency is available on the classpath.
     *
     *
     * Note that reflection is used to test if a given dependency class can be loaded.
     *
     * @param pluginDependency
     * The dependency you want to test.
     * @return True if the class can be loaded, false otherwise.
     */
    override fun isDependencyAvailable(pluginDependency: PluginDependency): Boolean {
        synchronized(lock) { return ReflectionUtil.hasClass(pluginDependency.className) }
    }

    override fun unloadAll() {
        synchronized(lock) {
            // Each plugin is unloaded before the map is cleared, so the next getPlugin creates a
            // fresh instance.
            for ((_, value) in plugins.entries) {
                value.unload()
            }

            plugins.clear()
        }
    }

    /**
     * Returns true when every dependency class is present; an empty list always passes.
     */
    fun areDependenciesMet(dependencies: List<PluginDependency>): Boolean {
        if (dependencies.isEmpty()) {
            return true
        }
        for (pluginDependency in dependencies) {
            if (!isDependencyAvailable(pluginDependency)) {
                return false
            }
        }
        return true
    }
}
