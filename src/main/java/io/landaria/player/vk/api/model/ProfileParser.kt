package io.landaria.player.vk.api.model

import org.json.JSONObject

/**
 * Parses one group or user entry of a VK search answer (Profile's companion does it).
 */
interface ProfileParser {
    fun parseOneGroupSearch(it: JSONObject): Profile
    fun parseOneUserSearch(it: JSONObject): Profile
}
