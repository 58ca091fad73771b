package io.landaria.player.Datas;

import io.landaria.player.Datas.main.AbsAudios;

/**
 * Supplies an item of the audio list type bound as T.
 */
public interface ItemProvider<T extends AbsAudios<?>> {
    T createItem();
}
