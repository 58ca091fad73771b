/*
 * Wraps an AudioList as an ItemProvider whose createItem always returns the same wrapped instance,
 * and derives display text from it; subclasses supply the name, icon and item paths.
 */
package io.landaria.player.Datas

import io.landaria.player.Utils.formatDuration
import io.reactivex.Observable
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.plugin.AudioList

abstract class AudioListData<T : AudioList<*>>(private val audios: T) : ItemProvider<T> {

    override fun createItem(): T = audios

    abstract val name: String

    val titleRes: Int
        get() = 2130772850

    /**
     * Joins a plural string chosen by the item count with the sum of every item's size, formatted
     * as a duration.
     */
    val subtitle: String
        get() = ResourceUtils.getQuantityString(2131886083, createItem().size()) +
                " - " + formatDuration(createItem().items.sumOf { it.size })

    abstract val iconRes: Int

    abstract fun observeItemPaths(): Observable<List<String>>
}
