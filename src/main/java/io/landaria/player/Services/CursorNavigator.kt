package io.landaria.player.Services

import android.database.Cursor

/**
 * Walks a cursor in one direction: isValid moves to the first row of the walk, accepts to the next.
 */
interface CursorNavigator {
    fun accepts(cursor: Cursor): Boolean
    fun isValid(cursor: Cursor): Boolean
}
