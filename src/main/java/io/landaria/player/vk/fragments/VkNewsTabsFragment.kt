/*
 * Hosts three tabs, news, favourite and saved, and getTabId ties them to modes 21, 22 and 23
 * regardless of fragmentId. getInitialTab turns the incoming mode back into a position, so mode 22
 * opens tab 1 and getTabId(1, …) returns 22 again. It then registers every tab with that position.
 */
package io.landaria.player.vk.fragments

import io.landaria.player.R

class VkNewsTabsFragment : AbsHostFragment() {

    override fun createFragment(position: Int): TracksVkFragment? =
            when (position) {
                POSITION_NEWS -> NewsVkFragment()
                POSITION_FAVOURITE -> NewsVkFragment()
                // Favourite also builds a news fragment; only saved builds a tracks list, and
                // positions past 2 get none.
                POSITION_SAVED -> TracksVkFragment()
                else -> null
            }

    override val tabCount: Int
        get() = 3

    override fun getTabId(group: Int, fragmentId: Int): Int? =
            when (group) {
                0 -> 21
                1 -> 22
                2 -> 23
                else -> null
            }

    override fun getInitialTab(mode: Int): Int {
        val initialTab = when (mode) {
            22 -> POSITION_FAVOURITE
            23 -> POSITION_SAVED
            else -> POSITION_NEWS
        }
        addTab(2130772112, getString(R.string.news), POSITION_NEWS, initialTab, 2130772324)
        addTab(2130772111, getString(R.string.favourite), POSITION_FAVOURITE, initialTab, 2130772323)
        addTab(2130772114, getString(R.string.saved), POSITION_SAVED, initialTab, 2130772325)
        return initialTab
    }

    companion object {
        private const val POSITION_NEWS = 0
        private const val POSITION_FAVOURITE = 1
        private const val POSITION_SAVED = 2
    }

}
