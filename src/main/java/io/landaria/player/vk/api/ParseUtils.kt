/*
 * Helpers that turn JSON text into typed values: Moshi-backed ApiRequest parsers selected by a key
 * path, and loops that map JSONArray entries into lists.
 */
package io.landaria.player.vk.api

import io.landaria.player.Apis.ApiRequest
import io.landaria.player.Apis.LandariaApi
import org.json.JSONArray
import org.json.JSONObject

fun <T> createApiRequest(clazz: Class<T>, vararg path: String): ApiRequest<T> {
    return ApiRequest(LandariaApi.moshi.adapter(clazz), true, *path)
}

fun <T> JSONArray.parseList(
    parse: (JSONObject) -> T
) = parseListWithIndex { i -> parse(getJSONObject(i)) }

/**
 * Entries for which parse returns null are dropped, so the list can be shorter than the array; for
 * 4 entries where index 2 yields null, the result holds 3.
 */
fun <T> JSONArray.parseListWithIndex(
    parse: JSONArray.(Int) -> T?
): ArrayList<T> {
    val size = length()
    val result = ArrayList<T>(size)

    for (i in 0 until size) {
        val value = parse(this, i)
        if (value != null) result.add(value)
    }

    return result
}

/**
 * A null parse result is thrown as NullPointerException instead of being returned.
 */
fun <T> wrappedParser(
    clazz: Class<T>,
    vararg path: String
): (String) -> T {
    return { result ->
        createApiRequest(clazz, *path).parse(result) ?: throw NullPointerException("result is null")
    }
}
