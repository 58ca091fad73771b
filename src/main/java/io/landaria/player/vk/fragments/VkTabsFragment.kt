/*
 * Hosts four tabs for one owner: audio, wall, playlists and saved. Modes come in three families of
 * four, one value per tab: 0/7/1/8, 2/9/10/11 and 3/12/13/14. getTabId picks the family from the
 * current mode and returns the member for a tab. getInitialTab maps a mode to its tab position and
 * adds the tabs.
 */
package io.landaria.player.vk.fragments

import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.R

open class VkTabsFragment : AbsHostFragment() {

    override fun createFragment(position: Int): AbsListFragment<*, *, *>? {
        return when (position) {
            0 -> TracksVkFragment()
            1 -> NewsVkFragment()
            2 -> PlaylistsVkFragment()
            else -> TracksVkFragment()
        }
    }

    override val tabCount: Int
        get() = 4

    // Picks the mode of the tab at the given position, depending on the current mode
    override fun getTabId(group: Int, fragmentId: Int): Int? {
        return when (fragmentId) {
            2, 19, 9, 10, 11 ->
                when (group) {
                    0 -> 2
                    1 -> 9
                    2 -> 10
                    3 -> 11
                    else -> null
                }
            // For example, current mode 20 with group 2 gives 13, which getInitialTab maps back to
            // position 2.
            3, 20, 12, 13, 14 ->
                when (group) {
                    0 -> 3
                    1 -> 12
                    2 -> 13
                    3 -> 14
                    else -> null
                }
            else -> when (group) {
                0 -> 0
                1 -> 7
                2 -> 1
                3 -> 8
                else -> null
            }
        }
    }

    override fun getInitialTab(mode: Int): Int {
        val initialTab = when (mode) {
            7, 9, 12 -> 1
            1, 10, 13 -> 2
            8, 11, 14 -> 3
            else -> 0
        }

        // Tabs are added in position order 0–3, matching tabCount and createFragment.
        addTab(2130772111, getString(R.string.audio), 0, initialTab, 2130772324)
        addTab(2130772112, getString(R.string.wall), 1, initialTab, 2130772323)
        addTab(2130772113, getString(R.string.Playlists), 2, initialTab, 2130772323)
        addTab(2130772114, getString(R.string.saved), 3, initialTab, 2130772325)
        return initialTab
    }

}
