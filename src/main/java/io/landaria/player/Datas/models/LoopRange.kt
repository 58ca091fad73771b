/*
 * Holds a loop mode together with start, end and step values.
 */
package io.landaria.player.Datas.models

import io.landaria.player.Datas.enums.Loop

class LoopRange(val loop: Loop, val start: Int, val end: Int, val step: Int)
