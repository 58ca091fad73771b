/*
 * Shows a list of playlists into which a set of local tracks can be added, and adds the tracks
 * when a row is picked or a new playlist is created. The tracks arrive through the "tracks"
 * argument, and one playlist id can be hidden through "hidePls". onViewCreated loads the filtered
 * playlists into PlaylistAdapter, and both onItemClick and onPlaylistCreated end in
 * addTrackToPlaylist. That method runs the database insert as a Completable, runs
 * PlayingQueueUpdater once the insert completes, and dismisses the dialog.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.Datas.local.LocalItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.subscribeOnAndObserveMain
import java.util.concurrent.Callable

class ToPlaylistDialog : AbsToPlaylistDialog<LocalAudio>() {

    companion object {
        fun newInstance(localAudios: ArrayList<LocalAudio>): ToPlaylistDialog {
            val fragment = ToPlaylistDialog()

            val data = Bundle()
            data.putParcelableArrayList("tracks", localAudios)
            fragment.arguments = data

            return fragment
        }

        /**
         * Reuses the one-argument factory, so the arguments bundle already exists when the id is
         * added to it.
         */
        fun newInstance(localAudios: ArrayList<LocalAudio>, hidePls: Long): ToPlaylistDialog {
            val dialog = newInstance(localAudios)
            val args = dialog.arguments
            args?.putLong("hidePls", hidePls)
            return dialog
        }
    }

    override fun isPullEnabled() = false

    private var adapter: PlaylistAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val playlistDB = playlistDB()
        // Bundle.getLong returns 0 when "hidePls" was never put, which is the case for the
        // one-argument factory, so 0 is then passed as the excluded id.
        val hidePls = arguments!!.getLong("hidePls")
        val listPlaylist = playlistDB.getPlaylistsFiltered(excludeId = hidePls)

        this.adapter = PlaylistAdapter(activity!!, listPlaylist)
        updateCountText()
        listView.adapter = adapter
    }

    /**
     * The insert is wrapped in a Completable and subscribed through Async.dbScheduler, and
     * PlayingQueueUpdater runs only once it completes. dismiss() is called right after
     * subscribing, not from that callback.
     */
    fun addTrackToPlaylist(playlist: LocalItem) {
        Completable.fromAction {
            playlistDB()
                    .insertAudios(audios, playlist.id, false)
        }
                .subscribeOnAndObserveMain(Async.dbScheduler)
                .subscribe(PlayingQueueUpdater(playlist))
        dismiss()
    }

    override fun isNameTaken(pls: String): Observable<Boolean> {
        return Observable.fromCallable(PlaylistExistsCallable(pls))
    }

    /**
     * Inserts on the calling thread, then reads the filtered list again so the adapter shows the
     * new row. The new playlist is found by title; if no title matches, the first row is taken,
     * which throws when the list is empty.
     */
    override fun onPlaylistCreated(pls: String) {
        playlistDB().insertPlaylist(pls)
        adapter!!.listPlaylist = playlistDB().getPlaylistsFiltered(excludeId = arguments!!.getLong("hidePls"))
        updateCountText()
        val playlist = adapter!!.listPlaylist.firstOrNull { it.title == pls } ?: adapter!!.listPlaylist[0]
        addTrackToPlaylist(playlist)
    }

    override val itemCount: Int
        get() = adapter!!.listPlaylist.size

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        addTrackToPlaylist(adapter!!.listPlaylist[position])
    }

    /**
     * Used by isNameTaken, so the existence lookup runs inside Observable.fromCallable each time
     * the observable is subscribed.
     */
    private class PlaylistExistsCallable internal constructor(private val pls: String) : Callable<Boolean> {

        override fun call(): Boolean {
            return playlistDB().playlistExists(pls)
        }
    }

    class PlaylistAdapter(context: Context, listPlaylist: ArrayList<LocalItem>) : BaseListAdapter(context) {
        var listPlaylist: ArrayList<LocalItem> = listPlaylist
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getCount(): Int = listPlaylist.size

        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            var localView = view

            val mHolder: ArtistFragment.HeaderHolder
            // A fresh row hides the icon and count of the header layout and drops its background,
            // so only the title is shown.
            if (localView == null) {
                localView = inflate(R.layout.item_header, parent)
                val background = ResourceUtils.resolveAttributeResourceId(R.attr.largeBackColor, context)
                mHolder = ArtistFragment.HeaderHolder(localView, background)
                mHolder.imageIcon.visibility = View.GONE
                mHolder.textCount.visibility = View.GONE
                localView.setBackgroundDrawable(null)
            } else {
                // A recycled view must carry a HeaderHolder in its tag, or this cast throws.
                mHolder = localView.tag as ArtistFragment.HeaderHolder
            }

            val pls = listPlaylist[i]
            mHolder.textTitle.text = pls.title

            return localView
        }

    }

    // Passes the playlist on to the playing queue when it holds local audios
    private class PlayingQueueUpdater internal constructor(private val playlist: LocalItem) : Action {

        override fun run() {
            // The type check guards the cast below; for any other queue type nothing happens.
            if (PlayingService.audios is LocalAudios) {
                val localAudios = PlayingService.audios as LocalAudios
                localAudios.onPlaylistRemoved(playlist)
            }
        }

    }
}
