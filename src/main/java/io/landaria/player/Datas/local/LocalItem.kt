/*
 * Builds a LocalItem from a cursor row read as id, title, and an int flag where 1 means active.
 */
package io.landaria.player.Datas.local

import android.database.Cursor

class LocalItem(val id: Long, val title: String, val active: Boolean) {
    companion object FACTORY {
        fun fromCursor(c: Cursor): LocalItem {
            val id = c.getLong(0)
            val title = c.getString(1)
            val active = c.getInt(2) == 1
            return LocalItem(id, title, active)
        }
    }
}
