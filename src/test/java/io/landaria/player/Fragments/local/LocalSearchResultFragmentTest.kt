/*
 * Seeds two tracks, opens the main screen's search, and checks what LocalSearchResultFragment
 * finds, what it plays and what a long press offers. results() reads the adapter's categories, and
 * search() types a query and waits until the shown results change. startAndSearch seeds, starts
 * the screen and runs the first query, in that order.
 */
package io.landaria.player.Fragments.local

import android.widget.AbsListView
import android.widget.TextView
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Dialogs.DialogsFixture
import io.landaria.player.Helpers.TrackListKit
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalSearchResultFragmentTest {

    /** What the search list shows: each category's title and its rows' names. */
    private fun MainActivity.results(): List<Pair<String?, List<String?>>> {
        // The last such fragment is taken, so the newest search screen in the manager is the one
        // read.
        val search = supportFragmentManager.fragments.lastOrNull { it is LocalSearchResultFragment } as LocalSearchResultFragment?
        val adapter = search?.adapter ?: return emptyList()
        // A missing adapter and an empty one both read as no results, which is what the empty
        // query is expected to give.
        if (adapter.count == 0) return emptyList()
        return adapter.categories.map { c ->
            c.title to (0 until c.items.size()).map { c.items.get(it) }.map { if (it is AbsAudio) it.artistName else (it as LocalTrackItem).name }
        }
    }

    private fun MainActivity.search(text: String) {
        // The old results are captured first, so the wait ends only once the new query has
        // replaced them.
        val before = results()
        toolbarHelper!!.setText(text)
        TrackListKit.idleUntil { results() != before }
        TrackListKit.settle()
    }

    /** Two tracks in the library, the main screen, its search opened and [text] typed. */
    private fun startAndSearch(text: String): MainActivity {
        TrackListKit.seedTracks("Morning Light" to "Sunrise", "Evening" to "Dusk")
        val main = TrackListKit.startMain()
        shadowOf(main).clickMenuItem(R.id.menu_search)
        TrackListKit.settle()
        return main.also { it.search(text) }
    }

    @Test
    fun findsATrackByTitleAndAnAlbumByNameAndAnEmptyQueryShowsNothing() {
        val main = startAndSearch("morning")
        // Tracks matching by title come first, in a category with no title.
        assertEquals(null to listOf("Morning Light"), main.results().first())
        main.search("dusk")
        // Dusk matches only the second seed's album, so the albums category is the only one shown.
        assertEquals(listOf(main.getString(R.string.albums) to listOf("Dusk")), main.results())
        main.search("")
        assertEquals(emptyList<Any>(), main.results())
    }

    @Test
    fun aFoundTrackPlaysFromTheResults() {
        val main = startAndSearch("evening")

        val search = main.supportFragmentManager.fragments.last { it is LocalSearchResultFragment } as LocalSearchResultFragment
        // Index 0 is the single track the query found.
        search.playItemAt(0)
        TrackListKit.idleUntil { PlayingService.currentAudio?.artistName == "Evening" }
        assertEquals("Evening", PlayingService.currentAudio?.artistName)
    }

    @Test
    fun aLongPressOnAFoundTrackOpensItsMenu() {
        val main = startAndSearch("morning")

        val list = main.supportFragmentManager.fragments.last { it is LocalSearchResultFragment }.view!!.findViewById<AbsListView>(android.R.id.list)
        // Only rows that are currently laid out are children of the list, so the row is looked up
        // among them by its title.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView?>(R.id.textTitle)?.text == "Morning Light" }
        list.onItemLongClickListener.onItemLongClick(list, row, list.getPositionForView(row), 0)
        DialogsFixture.pick(main, R.id.menu_track_add_to_queue)
        // The chosen menu item appends the track to the end of the play queue.
        assertEquals("Morning Light", PlayingService.audios.items.last().artistName)
    }
}
