/*
 * Defines the repeat modes and how the player toggles between them.
 */
package io.landaria.player.Datas.enums

import io.landaria.player.Services.PlayingService
import io.landaria.player.plugin.DataSource
import io.landaria.player.plugin.LocalPlugin

enum class Loop {
    No,
    List,
    Track,
    NextStop,
    NextList;

    companion object {
        /**
         * NextList is offered only for the local plugin, outside folder views, and when no search
         * fragment is remembered; otherwise cycling stops at Track.
         */
        val default
            get() = if (shouldUseNextList) NextList else Track

        val shouldUseNextList
            get() = PlayingService.currentPluginId == LocalPlugin.packageName &&
                    PlayingService.audios.state.itemId != DataSource.ItemType.FOLDER &&
                    PlayingService.audios.state.previousFragmentInSearch == null

        val modeCount = 3

        fun fromIndex(index: Int) = values()[index]
    }


    fun next(): Loop = nextUntil(Loop.default)

    /**
     * Steps to the next mode, wrapping to No once end is reached or passed. With end Track, the
     * order is No, List, Track, then No again; NextStop (ordinal 3) also wraps straight to No.
     */
    fun nextUntil(end: Loop) = fromIndex(if (ordinal >= end.ordinal) 0 else ordinal + 1)


    val isNextAction: Boolean
        get() = this == NextStop || this == NextList

    fun isEnabled() = this != No
}
