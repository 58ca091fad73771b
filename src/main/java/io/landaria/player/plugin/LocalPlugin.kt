/*
 * Supplies the on-device music library as a plugin. It builds a tag scanner and a tag writer over
 * local sources, gives a phone menu tab and no preferences entry, and picks the first screen from
 * saved LocalState. isAvailable returns true, so PluginManager can fall back to this plugin when
 * another one is unavailable.
 */
package io.landaria.player.plugin

import io.landaria.player.App
import io.landaria.player.Datas.models.FragmentHolder
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Fragments.local.LocalSearchResultFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.CoverImageTagScanner
import io.landaria.player.Helpers.CoverImageTagWriter

class LocalPlugin : AbsPlugin<LocalState>() {

    companion object {

        /**
         * Doubles as the plugin id returned by getName, which PluginManager matches in
         * findPluginById and uses for its local fallback.
         */
        var packageName = "air.landaria.player.local"
            private set
    }

    override fun createScanner(): CoverImageTagScanner {
        return CoverImageTagScanner(CoverImageTagScanner.LocalTagSource())
    }

    /**
     * PluginManager sorts plugins by this value in ascending order, so 0 places this plugin ahead
     * of any plugin whose titleRes is positive.
     */
    override fun getTitleRes() = 0

    override fun getName(): String {
        return packageName
    }

    override fun isAvailable(): Boolean {
        return true
    }

    /**
     * Returning null adds no preference entry, because createPrefItems skips null results.
     */
    override fun createPrefPlugin(prefFragment: PrefFragment): PrefPlugin? {
        return null
    }

    override fun createMenuTab(menuFragment: MenuFragment): AbsMenuController {
        return PhoneTabPlugin(menuFragment, this)
    }

    override fun createWriter(): CoverImageTagWriter {
        return CoverImageTagWriter(
            CoverImageTagWriter.LocalTrackSource())
    }

    override fun createFragmentContext(): FragmentHolder {
        // getState builds a new LocalState on each call, so one copy is taken here and every check
        // below, plus the holder, sees the same object.
        val state = state
        // The order of checks decides the screen: a modified queue beats a pending search, which
        // beats a folder item. For example, isQueueModified true with itemId FOLDER still opens
        // TracksLocalFragment.
        val fragment: BaseFragment = if (state.isQueueModified)
            TracksLocalFragment()
        else if (state.previousFragmentInSearch != null)
            LocalSearchResultFragment()
        else if (state.itemId == DataSource.ItemType.FOLDER) {
            LocalFolderFragment()
        } else {
            TracksLocalFragment()
        }
        return FragmentHolder(fragment.setState(state), state)
    }

    override fun getState(): LocalState {
        return LocalState(App.preferences)
    }

}
