package io.landaria.player.Utils

import android.database.sqlite.SQLiteDatabase

// Returns null when the table info can't be read or has no rows.
fun SQLiteDatabase.columnExists(tableName: String, columnName: String): Boolean? {
    return try {
        rawQuery("PRAGMA table_info($tableName)", null).use {
            if (it.moveToFirst()) {
                do {
                    // In table_info rows, column 1 holds the column name.
                    val name = it.getString(1)
                    // The match is case-sensitive.
                    if (columnName == name) return true
                } while (it.moveToNext())
                false
            } else {
                null
            }
        }
    } catch (e: Exception) {
        e.printDebug()
        null
    }

}

fun SQLiteDatabase.addColumnIfNotExists(tableName: String, columnName: String, columnType: String) {
    // Comparing with false skips the ALTER on a null result, so an unreadable or empty table is
    // left alone. The names and the type go into the SQL text as given.
    if (columnExists(tableName, columnName) == false) {
        execSQL("ALTER TABLE $tableName ADD COLUMN $columnName $columnType;")
    }
}
