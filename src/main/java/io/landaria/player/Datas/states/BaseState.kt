/*
 * Holds the identity that every state shares: an item id, a title and the plugin id the list
 * belongs to. Equality and hashing use all three, and isCurrentPlugin compares pluginId with
 * PlayingService.currentPluginId.
 */
package io.landaria.player.Datas.states

import io.landaria.player.Services.PlayingService

open class BaseState {
    var itemId: Int = 0
    val pluginId: String
    open var title: String? = null

    constructor(itemId: Int, title: String?, pluginId: String) {
        this.itemId = itemId
        this.title = title
        this.pluginId = pluginId
    }

    val isCurrentPlugin: Boolean
        get() = pluginId == PlayingService.currentPluginId

    open fun getDisplayTitle() = title


    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o != null && javaClass == o.javaClass) {
            val baseState = o as BaseState
            // Equal only when itemId matches, both titles are null or equal, and pluginId matches;
            // a subclass instance never equals a plain BaseState because the classes differ.
            return if (this.itemId != baseState.itemId) false else !(if (this.title != null) this.title != baseState.title else baseState.title != null) && this.pluginId == baseState.pluginId
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        var result = itemId
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + pluginId.hashCode()
        return result
    }

    override fun toString(): String {
        return "BaseState{" +
                "item=" + itemId +
                ", title='" + title + '\''.toString() +
                ", pluginId='" + pluginId + '\''.toString() +
                "}"
    }
}
