/*
 * Dialog that adds the first track in audios to one of the user's VK playlists or to a playlist
 * created here. Playlists are fetched for the stored account's user and that track. They are
 * cached in a DataViewModel so a rebuilt view can show them without refetching, and a private
 * adapter renders them as titles only. Every network call runs through io(), and all of them
 * except the add in onItemClick are bound to ON_DESTROY. The refresh indicator is switched on
 * before a call and off by showPlaylists and the error handlers.
 */
package io.landaria.player.vk.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.landaria.player.Adapters.SimpleListAdapter
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Dialogs.AbsToPlaylistDialog
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.Utils.printDebug
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount

class ToVkPlaylistDialog : AbsToPlaylistDialog<AbsAudio>() {

    companion object {
        /**
         * The methods below cast audios[0] to VkAudio, so they rely on at least one track being
         * present.
         */
        fun newInstance(localAudios: ArrayList<VkAudio>): ToVkPlaylistDialog {
            val dialog = ToVkPlaylistDialog()
            val bundle = Bundle()
            bundle.putParcelableArrayList("tracks", localAudios)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * Stays null until the first non-empty result and is reused afterwards; isNameTaken and
     * itemCount treat null as having no playlists.
     */
    private var adapter: PlaylistAdapter? = null

    @SuppressLint("CheckResult")
    private fun loadPlaylists() {
        pullToRefreshAttacher.setRefreshing(true)
        val uid = VkAccount.load().userId
        val vkAudio = audios[0] as VkAudio
        VkApi.getUserPlaylists(uid, vkAudio)
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer { result ->
                    val dv = ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<List<PlaylistVk>>
                    dv.setData(result)
                    showPlaylists(result)
                }, Consumer {
                    showError(it)
                })
    }

    /**
     * Pull-to-refresh always refetches and ignores the cached playlists.
     */
    override fun onRefresh(view: View) {
        loadPlaylists()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dataViewModel = ViewModelProviders.of(this).get(DataViewModel::class.java)
        val data = dataViewModel.data
        // With nothing cached, the playlists are loaded. Otherwise the cached playlists are shown
        // with no network call.
        if (data == null)
            loadPlaylists()
        else
            showPlaylists(data as MutableList<PlaylistVk>)
        updateCountText()
    }

    fun showPlaylists(result: List<PlaylistVk>) {
        pullToRefreshAttacher.setRefreshing(false)
        // An empty result shows the empty-playlists message and leaves any existing adapter
        // holding its previous items.
        if (result.isEmpty()) showErrorResource(R.string.empty_playlists_title, R.string.empty_playlists_desc)
        else {
            val adapter = this.adapter
            // The adapter is created once; later results only replace its items, so the list keeps
            // the same adapter instance.
            if (adapter == null) {
                val adapter = PlaylistAdapter(activity!!, result)
                this.adapter = adapter
                listView.adapter = adapter
            } else adapter.setItems(result)

            updateCountText()
        }
    }

    /**
     * Compares exact, case-sensitive titles against the playlists currently in the adapter; with
     * no adapter every name counts as free. For example, with titles Rock and Jazz, the name rock
     * returns false.
     */
    override fun isNameTaken(pls: String): Observable<Boolean> = Observable.fromCallable {
        val adapter = this.adapter ?: return@fromCallable false

        val count = adapter.count
        var exists = false
        for (i in 0 until count)
            if (adapter.getItemAt(i).title == pls) {
                exists = true
                break
            }
        return@fromCallable exists
    }

    fun showError(throwable: Throwable) {
        pullToRefreshAttacher.setRefreshing(false)
        throwable.printDebug()
        showErrorMessage(R.string.error_with_audios_title, Errors.getThrowableMessage(throwable))
        // Emptying the adapter after a failure makes itemCount 0, so the count text no longer
        // shows stale playlists.
        adapter?.setItems(ArrayList())
    }

    @SuppressLint("CheckResult")
    override fun onPlaylistCreated(playlist: String) {
        pullToRefreshAttacher.setRefreshing(true)
        VkApi.addPlaylist(playlist)
                .io()
                .bindUntilEvent(this@ToVkPlaylistDialog, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer {
                    // Reload the playlists and add the track only if the created one comes first
                    val uid = VkAccount.load().userId
                    val vkAudio = audios[0] as VkAudio
                    VkApi.getUserPlaylists(uid, vkAudio)
                            .io()
                            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                            .subscribe(Consumer { result ->
                                val first = result.getOrNull(0)
                                // When the first playlist's title differs, or the list is empty,
                                // the chain stops here without adding the track.
                                if (first?.title == it.title) {
                                    VkApi.addToPlaylist(listOf(audios[0] as VkAudio), result[0], true)
                                            .io()
                                            .bindUntilEvent(this@ToVkPlaylistDialog, Lifecycle.Event.ON_DESTROY)
                                            .subscribe(Consumer {
                                                mainActivity.playbackListener?.onNeedToRefresh(false, false, 1, null)
                                                dismiss()
                                                ToastHelper.showResource(R.string.audio_added)
                                            }, Consumer {
                                                pullToRefreshAttacher.setRefreshing(false)
                                                Errors.toastErrorHandler(it)
                                            })
                                }
                            }, Consumer {
                                pullToRefreshAttacher.setRefreshing(false)
                                Errors.toastErrorHandler(it)
                            })
                }, Consumer {
                    pullToRefreshAttacher.setRefreshing(false)
                    Errors.toastErrorHandler(it)
                })
    }

    override val itemCount: Int
            get() = adapter?.count ?: 0

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        pullToRefreshAttacher.setRefreshing(true)
        val vkAudio = audios[0] as VkAudio
        // This call is not bound to the lifecycle, so both callbacks check isInvalid before
        // touching the dialog.
        VkApi.addToPlaylist(listOf(vkAudio), adapter!!.getItemAt(i), true)
                .io()
                .subscribe(Consumer {
                    if (!isInvalid) {
                        dismiss()
                        ToastHelper.showResource(R.string.audio_added)
                    }
                }, Consumer {
                    if (!isInvalid) {
                        pullToRefreshAttacher.setRefreshing(false)
                        Errors.toastErrorHandler(it)
                    }
                })
    }

    private class PlaylistAdapter(context: Context, list: List<PlaylistVk>) : SimpleListAdapter<PlaylistVk>(context, list) {
        /**
         * A newly inflated row hides its icon and count and drops its background. A recycled row
         * takes its HeaderHolder back from the view tag and keeps that setup, so only the title is
         * set on every call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ArtistFragment.HeaderHolder
            if (view == null) {
                view = inflateView(R.layout.item_header_side_menu, parent)
                holder = ArtistFragment.HeaderHolder(view, ResourceUtils.resolveAttributeResourceId(R.attr.side_item_back, context))
                holder.imageIcon.visibility = View.GONE
                holder.textCount.visibility = View.GONE
                view!!.setBackgroundDrawable(null)
            } else
                holder = view.tag as ArtistFragment.HeaderHolder
            val item = getItemAt(position)
            holder.textTitle.text = item.title
            return view
        }
    }
}
