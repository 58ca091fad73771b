/*
 * Binds a nullable string, writing an empty string for null.
 */
package io.landaria.player.Tasks

import android.database.sqlite.SQLiteStatement

fun SQLiteStatement.bindNullable(index: Int, value: String?) = bindString(index, value.orEmpty())
