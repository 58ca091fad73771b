package io.landaria.player.vk.fragments

import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.R

open class MyMusicHostFragment : AbsHostFragment() {

    /**
     * Must match the four addTab calls and the index range 0 to 3 used below.
     */
    override val tabCount: Int
        get() = 4

    // maps a tab index to the section of the same owner as the current one
    override fun getTabId(index: Int, superId: Int) =
            when (superId) {
                // User sections, including 19 (user search), so a found user opens the same tabs.
                2, 9, 10, 11, 19 -> when (index) {
                    0 -> 2
                    1 -> 9
                    2 -> 10
                    3 -> 11
                    else -> null
                }
                // Group sections, including 20 (group search).
                3, 12, 13, 14, 20 -> when (index) {
                    0 -> 3
                    1 -> 12
                    2 -> 13
                    3 -> 14
                    else -> null
                }
                else -> when (index) {
                    // Any other owner uses sections 0, 7, 1 and 8.
                    0 -> 0
                    1 -> 7
                    2 -> 1
                    3 -> 8
                    else -> null
                }
            }

    override fun getInitialTab(sectionId: Int): Int {
        // Inverse of getTabId, giving the tab index that holds the section. For example, 13
        // gives 2, and unknown ids give 0.
        val type = when (sectionId) {
            1 -> 2

            7, 9, 12 -> 1

            8, 11, 14 -> 3

            10, 13 -> 2
            else -> 0
        }

        // Call order sets tab order and must match the indexes in getTabId.
        addTab(R.attr.tab_icon_audio, getString(R.string.audio), 0, type, R.attr.tab_constant_bg_left)
        addTab(R.attr.tab_icon_wall, getString(R.string.wall), 1, type, R.attr.tab_constant_bg_middle)
        addTab(R.attr.tab_icon_playlist, getString(R.string.Playlists), 2, type, R.attr.tab_constant_bg_middle)
        addTab(R.attr.tab_icon_saved, getString(R.string.saved), 3, type, R.attr.tab_constant_bg_right)

        return type
    }

    /**
     * Index 3 and any out-of-range index also get TracksVkFragment.
     */
    override fun createFragment(index: Int): AbsListFragment<*, *, *> {
        return when (index) {
            0 -> TracksVkFragment()
            1 -> NewsVkFragment()
            2 -> PlaylistsVkFragment()
            else -> TracksVkFragment()
        }
    }
}
