/*
 * Makes a CursorNavigator for either direction. With true, isValid moves to the first row and
 * accepts steps forward. With false, isValid moves to the last row and accepts steps backward.
 */
package io.landaria.player.Services

import android.database.Cursor

object CursorNavigatorFactory {

    @JvmStatic
    fun createNavigator(direction: Boolean): CursorNavigator {
        return if (direction) {
            object : CursorNavigator {
                /**
                 * Each method returns the move's own result, so an empty cursor or a step past
                 * either end gives false.
                 */
                override fun accepts(cursor: Cursor): Boolean {
                    return cursor.moveToNext()
                }

                override fun isValid(cursor: Cursor): Boolean {
                    return cursor.moveToFirst()
                }
            }
        } else {
            object : CursorNavigator {
                override fun accepts(cursor: Cursor): Boolean {
                    return cursor.moveToPrevious()
                }

                override fun isValid(cursor: Cursor): Boolean {
                    return cursor.moveToLast()
                }

            }
        }
    }
}
