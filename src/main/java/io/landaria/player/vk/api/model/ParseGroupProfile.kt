/*
 * Wraps ProfileParser's group-search parsing as a (JSONObject) -> Profile function, so it can be
 * passed as a lambda.
 */
package io.landaria.player.vk.api.model

import org.json.JSONObject

internal class ParseGroupProfile(private val parser: ProfileParser): (JSONObject) -> Profile {
    override fun invoke(p1: JSONObject): Profile {
        return parseGroupProfile(p1)
    }

    fun parseGroupProfile(profile: JSONObject): Profile {
        return parser.parseOneGroupSearch(profile)
    }
}
