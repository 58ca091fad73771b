/*
 * Hosts the three tabs of the news area. getTabId maps tab indexes 0, 1 and 2 to section ids 21,
 * 22 and 23, whatever the parent id. getInitialTab maps those ids back and adds the tabs in the
 * same order. Tabs 0 and 1 both create a NewsVkFragment, and tab 2 creates a TracksVkFragment.
 */
package io.landaria.player.vk.fragments

import io.landaria.player.R

class NewsHostFragment: AbsHostFragment() {
    override val tabCount: Int
        get() = 3

    /**
     * superId is ignored, so every parent section gets the same three ids. Indexes outside 0..2
     * give null.
     */
    override fun getTabId(index: Int, superId: Int): Int? {
        return when (index) {
            0 -> 21
            1 -> 22
            2 -> 23
            else -> null
        }
    }

    override fun getInitialTab(sectionId: Int): Int {
        // Inverse of getTabId. Any other section gives tab 0.
        val type = when (sectionId) {
            22 -> 1
            23 -> 2
            else -> 0
        }

        addTab(R.attr.tab_icon_wall, getString(R.string.news), 0, type, R.attr.tab_constant_bg_left)
        addTab(R.attr.tab_icon_audio, getString(R.string.favourite), 1, type, R.attr.tab_constant_bg_middle)
        addTab(R.attr.tab_icon_saved, getString(R.string.saved), 2, type, R.attr.tab_constant_bg_right)

        return type
    }

    /**
     * NewsVkFragment is returned where TracksVkFragment? is declared, so it must be a subtype of
     * TracksVkFragment.
     */
    override fun createFragment(index: Int): TracksVkFragment?  =  when(index) {
        0 -> NewsVkFragment()
        1 -> NewsVkFragment()
        2-> TracksVkFragment()
        else -> null
    }

}
