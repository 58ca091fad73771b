package com.un4seen.bass

/** Test view of the BASS stand-in's records: the effects attached to a channel. */
object BassProbe {
    /** Handles of the effects of the given type (any type for 0) attached to the channel. */
    fun effects(channel: Int, type: Int = 0): List<Int> = synchronized(BASS::class.java) {
        BASS.fxs.filter { it.value.chan === BASS.chans[channel] && (type == 0 || it.value.type == type) }.keys.toList()
    }
}
