/*
 * Presents cursor rows as a read-only List, parsing a row on each access instead of loading them
 * all. An optional extraItem adds one element: it comes first in normal order and last when
 * reversed, and a reversed list also reads its rows from last to first. The cursor opens on
 * construction and stays open until close(). get, the iterators and the search methods all move
 * that one cursor, so interleaving them changes each other's position.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import android.util.SparseArray
import java.io.Closeable

class CursorList<ITEM>(
        private val getCursor: () -> Cursor,
        val parse: (Cursor) -> ITEM,
        private val reversed: Boolean = false,
        val extraItem: ITEM? = null): List<ITEM>, Closeable {
    private val itemCache = SparseArray<ITEM>()
    val cursor = getCursor.invoke()

    override val size: Int
        get() = computeSize()

    override fun get(index: Int): ITEM {
        // Example with 3 rows and an extraItem: unreversed, index 0 is the extra and index 2 reads
        // row 1; reversed, size is 4, index 3 is the extra and index 0 reads row 2.
        val searchSetFixedIndex = if (extraItem == null) index
        else {
            when {
                index == 0 && !reversed -> return extraItem
                index == size - 1 && reversed -> return extraItem
                reversed -> index
                else -> index - 1
            }
        }

        val fixedIndex = if (reversed) cursor.count - 1 - searchSetFixedIndex
        else searchSetFixedIndex
        cursor.moveToPosition(fixedIndex)

        return parse(cursor)
    }

    override fun indexOf(element: ITEM): Int {
        forEachIndexed { index, item ->
            if (item == element) return index
        }
        return -1
    }

    override fun isEmpty(): Boolean {
        return size == 0
    }

    /**
     * Iterators step the list's single cursor; of their own they keep only the index they stand at.
     */
    override fun iterator(): Iterator<ITEM> {
        return listIterator()
    }

    override fun lastIndexOf(element: ITEM): Int {
        val iterator = listIterator(size)
        while (iterator.hasPrevious()) {
            if (iterator.previous() == element) {
                // After previous(), nextIndex is the index of the element just returned, so this
                // is the match's position.
                return iterator.nextIndex()
            }
        }

        return -1
    }

    override fun listIterator(): ListIterator<ITEM> {
        return listIterator(0)
    }

    override fun listIterator(index: Int): ListIterator<ITEM> {
        var usedExtra = false
        // True while the cursor stands on the row next() gives: from a start past 0, or once hasNext has stepped
        // onto it, so another hasNext doesn't step again.
        var onNextRow = index > 0
        var indexOfNext = index
        if (index > 0) {
            // Unreversed, the extra is element 0, so any start past 0 has already passed it;
            // reversed, it is the last element and is passed only when starting at size.
            usedExtra = extraItem != null && (!reversed || index == size)
            // Puts the cursor on the row of element index so next() can parse it without hasNext
            // moving: unreversed with an extra, element 3 is row 2; reversed with 3 rows, element
            // 0 is row 2.
            cursor.moveToPosition(if (reversed) cursor.count - 1 - index else index - if (usedExtra) 1 else 0)
        } else cursor.moveToPosition(if (reversed) cursor.count else -1)
        return object : ListIterator<ITEM> {
            override fun hasNext(): Boolean {
                if (!usedExtra && extraItem != null && !reversed) return true
                // Reversed lists step back from the last row and give the extra item last.
                val onRow = if (onNextRow) cursor.position in 0 until cursor.count
                        else if (reversed) cursor.moveToPrevious() else cursor.moveToNext()
                onNextRow = onRow
                return onRow || (reversed && !usedExtra && extraItem != null)
            }

            override fun hasPrevious(): Boolean {
                onNextRow = false
                // Stepping back, a reversed list gives its extra item first.
                if (reversed && usedExtra && cursor.isBeforeFirst) return true
                return (if (reversed) cursor.moveToNext() else cursor.moveToPrevious()) || (usedExtra && !reversed)
            }

            override fun next(): ITEM {
                indexOfNext++
                onNextRow = false
                // In a reversed list the extra is due only after stepping back has run off row 0.
                if (!usedExtra && extraItem != null && (!reversed || cursor.isBeforeFirst)) {
                    usedExtra = true
                    return extraItem
                }
                return parse(cursor)
            }

            override fun nextIndex() = indexOfNext

            override fun previous(): ITEM {
                indexOfNext--
                if (usedExtra && cursor.isBeforeFirst && extraItem != null) {
                    usedExtra = false
                    return extraItem
                }
                return parse(cursor)
            }

            override fun previousIndex() = indexOfNext - 1

        }
    }

    /**
     * Counted on each call from the cursor, plus one for the extra item.
     */
    fun computeSize() = cursor.count + if (extraItem != null) 1 else 0

    override fun close() {
        cursor.close()
    }

    override fun contains(element: ITEM): Boolean {
        if (isEmpty()) return false

        for (item in this) {
            if (item == element) return true
        }
        return false
    }

    override fun containsAll(elements: Collection<ITEM>): Boolean {
        for (item in elements) {
            if (!contains(item)) return false
        }
        return true
    }

    override fun subList(fromIndex: Int, toIndex: Int): List<ITEM> {
        // The rows are parsed now, so the result does not follow later cursor moves.
        return (fromIndex until toIndex).map { get(it) }
    }
}
