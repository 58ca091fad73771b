/*
 * Carries a list to play, its start position and whether that position was found.
 */
package io.landaria.player.Datas.states

import io.landaria.player.Datas.main.AbsAudios

class QueueInfo(val list: AbsAudios<*>, shuffle: Boolean, val position: Int, val isIndexValid: Boolean)
