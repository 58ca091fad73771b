/*
 * Tests the current row of a database Cursor with two boolean checks, accepts and isValid.
 */
package io.landaria.player.Services;

import android.database.Cursor;

public interface CursorFilter {
	boolean accepts(Cursor cursor);

	boolean isValid(Cursor cursor);
}
