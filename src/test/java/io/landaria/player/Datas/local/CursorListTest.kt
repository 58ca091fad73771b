/*
 * Checks CursorList, which reads items from a cursor made by a factory and converts each row, on
 * index access, search and iteration, including the reversed order and the extra item after the
 * rows.
 */
package io.landaria.player.Datas.local

import android.database.MatrixCursor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lists of the library screens read their rows through one cursor: searching and iterating see every row. */
@RunWith(RobolectricTestRunner::class)
class CursorListTest {

    /**
     * A MatrixCursor with one "name" column and one row per name, in order.
     */
    private fun rows(vararg names: String) = MatrixCursor(arrayOf("name")).apply { names.forEach { addRow(arrayOf(it)) } }

    @Test
    fun searchAfterAReadStartsAtTheFirstRow() {
        val list = CursorList({ rows("a", "b", "c") }, { it.getString(0) })
        // Reading row 2 first moves the cursor to the end, so indexOf must start again from the
        // first row.
        assertEquals("c", list[2])
        assertEquals(0, list.indexOf("a"))
        assertTrue("b" in list)
    }

    @Test
    fun aReversedListIteratesInTheOrderItsIndicesGive() {
        val list = CursorList({ rows("a", "b", "c") }, { it.getString(0) }, reversed = true, extraItem = "unknown")
        // Reversed counts from the last row; the extra item comes after all rows.
        assertEquals(listOf("c", "b", "a", "unknown"), (0 until list.size).map { list[it] })
        assertEquals(listOf("c", "b", "a", "unknown"), mutableListOf<String>().apply { for (name in list) add(name) })
    }
}
