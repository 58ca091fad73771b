/*
 * Identifies an audio by id and owner id with an optional URL, and parses a JSON response whose
 * list holds positional arrays. Equality and hashing use only id and owner id, so holders that
 * differ only in URL are equal.
 */
package io.landaria.player.vk.api.model

import io.landaria.player.vk.api.parseListWithIndex
import io.landaria.player.vk.plugin.setBroadcast
import org.json.JSONObject
import java.util.ArrayList

class VkUrlHolder(
        val id: Long,
        val ownerId: Long,
        val url: String? = null
) {
    override fun toString(): String {
        return "VkUrlHolder(id=$id, ownerId=$ownerId, url=$url)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VkUrlHolder) return false

        if (id != other.id) return false
        if (ownerId != other.ownerId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + ownerId.hashCode()
        return result
    }

    companion object {
        fun parse(s: String): ArrayList<VkUrlHolder> {
            val jsonObject = JSONObject(s)
            // An optional isBroadcast flag is passed to setBroadcast before the list is read, as a
            // side effect of parsing.
            if (jsonObject.has("isBroadcast")) {
                setBroadcast(jsonObject.getBoolean("isBroadcast"))
            }
            val jsonArray = jsonObject.getJSONObject("response").getJSONArray("list")
            return jsonArray.parseListWithIndex { i ->
                val item = getJSONArray(i)
                // Each entry is an array: index 0 id, 1 owner id, 2 URL; getString throws if index
                // 2 is absent.
                VkUrlHolder(item.getLong(0), item.getLong(1), item.getString(2))
            }
        }
    }
}
