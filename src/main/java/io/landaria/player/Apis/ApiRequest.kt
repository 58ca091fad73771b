package io.landaria.player.Apis

import com.squareup.moshi.JsonAdapter
import org.json.JSONObject

/**
 * Reads one object out of a JSON answer: the object under the keys of path (below "response"
 * when inResponse is true), converted by adapter.
 */
class ApiRequest<T>(private val adapter: JsonAdapter<T>, private val inResponse: Boolean, private vararg val path: String) {

    fun parse(json: String): T? {
        var o = JSONObject(json)
        if (inResponse) o = o.getJSONObject("response")
        for (key in path) o = o.getJSONObject(key)
        return adapter.fromJson(o.toString())
    }
}
