/*
 * Stores a list in preferences as one string joined with ",," and reads it back by splitting on
 * the same separator.
 */
package io.landaria.player.Datas.states

import android.content.SharedPreferences
import io.landaria.player.Utils.toArrayList

fun <T> SharedPreferences.Editor.putIterable(key: String, list: Iterable<T>): SharedPreferences.Editor {
    putString(key, list.joinToString(",,"))
    return this
}

fun <T> SharedPreferences.getArrayList(key: String, list: ArrayList<T>?,
                                       transform: (String?) -> T): ArrayList<T>? {
    getString(key, null)?.let {
        return if (it.isBlank()) {
            list
        } else {
            // For example, "1,,null,,3" gives transform("1"), transform(null) and transform("3");
            // a missing or blank string returns the list that was passed in.
            it.split(",,").map { transform(if (it == "null" ) null else it) }.toArrayList()

        }
    }

    return list
}
