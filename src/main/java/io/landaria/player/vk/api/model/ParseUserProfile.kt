/*
 * Wraps ProfileParser's user-search parsing as a (JSONObject) -> Profile function. Each call
 * parses one user object.
 */
package io.landaria.player.vk.api.model

import org.json.JSONObject

internal class ParseUserProfile(private val parser: ProfileParser) : (JSONObject) -> Profile {
    override operator fun invoke(profile: JSONObject): Profile {
        return parseUserProfile(profile)
    }

    fun parseUserProfile(profile: JSONObject): Profile {
        return parser.parseOneUserSearch(profile)
    }

}
