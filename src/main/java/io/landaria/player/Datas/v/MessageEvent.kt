package io.landaria.player.Datas.v

/**
 * An EventBus message: subscribers tell messages apart by action.
 */
class MessageEvent(val action: String)
