/*
 * Pairs a fragment with the item name shown for it.
 */
package io.landaria.player.plugin

import io.landaria.player.Fragments.BaseFragment

class PluginFragmentItem(val fragment: BaseFragment, val itemName: String)
