/*
 * Checks CursorList, which builds its elements from a cursor that a factory opens and a mapper
 * turns into values. Each test fills a MatrixCursor with names and compares indexing, search,
 * iteration and lastIndexOf, which must all follow one index order, including with a reversed
 * order and an extra item.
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
     * A one-column cursor whose rows are the names in order. Each list gets a new one each time
     * its factory is called.
     */
    private fun rows(vararg names: String) = MatrixCursor(arrayOf("name")).apply { names.forEach { addRow(arrayOf(it)) } }

    @Test
    fun searchAfterAReadStartsAtTheFirstRow() {
        val list = CursorList({ rows("a", "b", "c") }, { it.getString(0) })
        // The read of index 2 comes first, so the searches below show that they do not begin where
        // that read left off.
        assertEquals("c", list[2])
        assertEquals(0, list.indexOf("a"))
        assertTrue("b" in list)
    }

    @Test
    fun aReversedListIteratesInTheOrderItsIndicesGive() {
        val list = CursorList({ rows("a", "b", "c") }, { it.getString(0) }, reversed = true, extraItem = "unknown")
        // With reversed on, the rows run last to first and the extra item comes after them, so
        // index 3 is "unknown".
        assertEquals(listOf("c", "b", "a", "unknown"), (0 until list.size).map { list[it] })
        assertEquals(listOf("c", "b", "a", "unknown"), mutableListOf<String>().apply { for (name in list) add(name) })
    }

    @Test
    fun anIteratorFromAnIndexGivesThatElementFirst() {
        assertEquals(listOf("b", "c"), CursorList({ rows("a", "b", "c") }, { it.getString(0) }).listIterator(1).asSequence().toList())
        val all = CursorList({ rows("a", "b", "c") }, { it.getString(0) }, extraItem = "all")
        // Without reversed, the extra item sits at index 0, so listIterator(1) begins at "a".
        assertEquals(listOf("a", "b", "c"), all.listIterator(1).asSequence().toList())
        val reversed = CursorList({ rows("a", "b", "c") }, { it.getString(0) }, reversed = true, extraItem = "unknown")
        assertEquals(listOf("b", "a", "unknown"), reversed.listIterator(1).asSequence().toList())
    }

    @Test
    fun lastIndexOfGivesTheIndexGetReadsTheElementAt() {
        // With duplicate rows the last match wins: for rows a, b, a the result is 2.
        assertEquals(2, CursorList({ rows("a", "b", "a") }, { it.getString(0) }).lastIndexOf("a"))
        val all = CursorList({ rows("a", "b") }, { it.getString(0) }, extraItem = "all")
        // The extra item at 0 shifts every row up by one, so "b" is at 2.
        assertEquals(2, all.lastIndexOf("b"))
        assertEquals(0, all.lastIndexOf("all"))
        val reversed = CursorList({ rows("a", "b", "c") }, { it.getString(0) }, reversed = true, extraItem = "unknown")
        assertEquals(3, reversed.lastIndexOf("unknown"))
        assertEquals(0, reversed.lastIndexOf("c"))
    }
}
