package io.landaria.player.Datas

import io.landaria.player.Datas.main.AbsAudios

/**
 * Supplies an item of the audio list type bound as T.
 */
interface ItemProvider<T : AbsAudios<*>> {
    fun createItem(): T
}
