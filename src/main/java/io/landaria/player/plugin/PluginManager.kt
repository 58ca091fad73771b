/*
 * Holds the plugins that are active, sorted by titleRes, and sends each request to all of them or
 * to one picked by name. The local plugin is always loaded; the Vk plugin is added only when the
 * package check passes and the vk_hidden preference is off. Lookups by an unknown name return the
 * first plugin in the sorted list. Fragment and state requests fall back to the local plugin when
 * the chosen one is unavailable.
 */
package io.landaria.player.plugin

import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.Datas.models.FragmentHolder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.CoverImageTagScanner
import io.landaria.player.Helpers.CoverImageTagWriter
import io.landaria.player.Services.PlayerCallback
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.vk.plugin.VkPlugin
import java.util.Collections

class PluginManager {


    /**
     * Its sorted order sets the menu tab order and decides which plugin is the index 0 fallback in
     * findPlugin.
     */
    private val plugins = ArrayList<AbsPlugin<*>>()

    init {
        loadPlugins()
    }

    fun reload() {
        // Clearing first keeps the plugins from being added twice when loadPlugins runs again.
        plugins.clear()
        loadPlugins()
    }

    private object PluginOrderComparator : Comparator<AbsPlugin<*>> {
        override fun compare(lhs: AbsPlugin<*>, rhs: AbsPlugin<*>): Int {
            // compareOrder(0, 5) returns -1, so the plugin with the lower titleRes comes first.
            return compareOrder(lhs.titleRes, rhs.titleRes)
        }
    }

    private fun loadPlugins() {
        plugins.add(LocalPlugin())
        // vk_hidden is flipped by toggleVkPlugin in builds that are not for Google Play, and it is
        // read only here, so a change applies after reload.
        if (hasKnownPackageInstalled() && !App.preferences.getBoolean("vk_hidden", false)) {
            plugins.add(VkPlugin())
        }
        Collections.sort(plugins, PluginOrderComparator)
    }

    fun findAudioSource(audio: AbsAudio): AbsPlugin.PluginContext? {
        // map is eager, so each available plugin builds its audio context before the loop returns
        // the first one that is not null, in list order.
        for (absPlugin in plugins.map {
            if (it.isAvailable) it.createAudioContext(audio) else null
        }) {
            if (absPlugin != null) {
                return absPlugin
            }
        }

        return null
    }

    fun findPlugin(id: String): AbsPlugin<*> {
        // plugins[0] exists because loadPlugins always adds LocalPlugin before sorting.
        return findPluginById(id) ?: plugins[0]
    }

    val tagScanners: List<CoverImageTagScanner>
        get() = plugins.map { it.createScanner() }

    fun createMenuItems(menuFragment: MenuFragment): List<AbsMenuController> {
        return plugins.map { it.createMenuTab(menuFragment) }
    }

    fun createPrefItems(prefFragment: PrefFragment): List<PrefPlugin> {
        val actions = ArrayList<PrefPlugin>()
        for (plugin in plugins) {
            val action = plugin.createPrefPlugin(prefFragment)
            if (action != null) {
                actions.add(action)
            }
        }

        return actions
    }

    fun findPluginById(id: String): AbsPlugin<*>? {
        return plugins.find { it.name == id }
    }

    fun getTagWriters(): List<CoverImageTagWriter> {
        return plugins.map { it.createWriter() }
    }

    fun getFragmentForPlugin(pluginId: String): FragmentHolder {
        val absPlugin = findPlugin(pluginId)
        if (absPlugin.isAvailable) return absPlugin.createFragmentContext()
        // An unknown id has already resolved to plugins[0] in findPlugin; this line handles a
        // plugin that was found but is unavailable.
        return findPlugin(LocalPlugin.packageName).createFragmentContext()
    }

    fun getServices(): List<PlayerCallback> {
        // Plugins whose service is null are left out of the result.
        return plugins.mapNotNull { it.service }
    }

    /**
     * The default reads the saved plugin id each time it is used.
     */
    fun getStateFor(lastSection: String = AbsState.loadPluginId()): AbsState<*> {
        val plugin = findPlugin(lastSection)
        return if (plugin.isAvailable) plugin.state
        else findPlugin(LocalPlugin.packageName).state
    }

    companion object {

        private var PLUGIN_PREFIX = "ru.landaria.plugin"
        /**
         * The Vk plugin is enabled in the Google Play build if any one of these packages is
         * installed.
         */
        private val KNOWN_PACKAGES = listOf(
                "$PLUGIN_PREFIX.vk",
                "$PLUGIN_PREFIX.vkontakte",
                "$PLUGIN_PREFIX.vk2",
                "$PLUGIN_PREFIX.vk3",
                "com.mysterious.music",
                "com.ruthless.software.player",
                "merciless.music.audio65",
                "cloud.sound.saturated88",
                "audio.waves.vibration306",
                "perfect.mobile.player937",
                "digital.flying.bass.snare369",
                "juicy.snare.music942",
                "bark.dog.audio931",
                "hover.cover.power983",
                "flying.crying.music911",
                "echo.vibro.turbo288"
        )

        fun compareOrder(first: Int, second: Int): Int {
            return if (first < second) -1 else if (first == second) 0 else 1
        }

        fun getKnownPackages(): List<String> {
            return KNOWN_PACKAGES
        }

        // Outside the Google Play build the plugin is always allowed
        fun hasKnownPackageInstalled(): Boolean {
            // Builds that are not for Google Play return true at once, before any package is
            // checked.
            return !BuildConfig.GOOGLE_PLAY_VERSION ||
                    getKnownPackages()
                            .any {
                                PackageUtils.isInstalled(App.instance, it)
                            }
        }
    }

}
