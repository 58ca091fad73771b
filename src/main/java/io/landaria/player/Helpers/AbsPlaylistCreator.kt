/*
 * Picks a playlist backend from the type of the first audio, shows a new-playlist dialog wired to
 * it, and publishes the created playlist's state through a shared AsyncSubject. show resets the
 * subject and stores a PlaylistCallback, which the dialog uses to check names and to start
 * creation. StateForwarder pushes the result into the subject and completes it. observe subscribes
 * an activity listener that clears both shared fields once it has been called. Because an
 * AsyncSubject hands its last value to subscribers after completion, observe works whether it is
 * called before or after creation finishes.
 */
package io.landaria.player.Helpers

import android.annotation.SuppressLint
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.api.model.VkAudio

@SuppressLint("CheckResult")
abstract class AbsPlaylistCreator {
    open val sourceType: Int = -1

    abstract fun hasPlaylist(name: String): Observable<Boolean>

    abstract fun createPlaylist(name: String,
                                audioList: List<AbsAudio>): Observable<AbsState<*>>

    companion object {
        fun show(fragmentManager: FragmentManager, audioList: List<AbsAudio>) {
            // An empty list returns without a dialog; only the first element chooses the backend,
            // so a mixed list goes entirely to one creator.
            val firstAudio = audioList.getOrNull(0) ?: return
            val playlistCreator = if (firstAudio is VkAudio)
                VkPlaylistSync()
            else
                PlaylistRepository()
            // Completes the previous subject so any observer of an earlier dialog finishes before
            // the new subject replaces it.
            subject?.onComplete()
            subject = AsyncSubject.create()
            // plsCount receives sourceType, which stays -1 unless a subclass overrides it.
            val dialog = NewPlaylistDialog.newInstance(1, plsCount = playlistCreator.sourceType)
            playlistCallback = PlaylistCallback(playlistCreator,
                    audioList)
            dialog.setNewPlaylistCallbacks(playlistCallback!!)
            dialog.showDialog(fragmentManager, "CreatePlaylistDialog")
        }

        fun observe(activity: AbsMainActivity, listener: (AbsState<*>) -> Unit) {
            // When no dialog is pending, subject is null and nothing is subscribed; the
            // subscription is dropped at the activity's ON_DESTROY.
            subject?.subscribeOnAndObserveMain()
                    ?.bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)
                    ?.subscribe(ListenerConsumer(listener))
        }

        // Gives a dialog instance the stored callback; does nothing when no creation is pending.
        fun attachCallback(dialog: NewPlaylistDialog) {
            if (playlistCallback != null) {
                dialog.setNewPlaylistCallbacks(playlistCallback!!)
            }
        }

        // Delivers the state of the playlist created from the last shown dialog
        @Volatile
        private var subject: AsyncSubject<AbsState<*>>? = null
        @Volatile
        private var playlistCallback: NewPlaylistDialog.NewPlaylistCallbacks? = null

        // Clearing both fields after delivery means a later observe finds no subject until show
        // runs again.
        private class ListenerConsumer(private val listener: (AbsState<*>) -> Unit) : Consumer<AbsState<*>> {
            override fun accept(state: AbsState<*>) {
                listener(state)
                subject = null
                playlistCallback = null
            }
        }

        private class PlaylistCallback(private val creator: AbsPlaylistCreator,
                                       private val audioList: List<AbsAudio>) : NewPlaylistDialog.NewPlaylistCallbacks {
            override fun isNameTaken(pls: String): Observable<Boolean>
                    = creator.hasPlaylist(pls)


            /**
             * On error the failure is only logged and the subject gets neither a value nor
             * completion, so observers wait until the next show completes it.
             */
            override fun onPlaylistCreated(pls: String) {
                creator.createPlaylist(pls, audioList)
                        .subscribe(StateForwarder.instance, ErrorLogger(pls))
            }

            private class StateForwarder : Consumer<AbsState<*>> {
                companion object {
                    internal val instance = StateForwarder()
                }

                /**
                 * subject is read at delivery time, so if show ran again meanwhile, the state goes
                 * to the newer subject.
                 */
                override fun accept(state: AbsState<*>) {
                    subject?.onNext(state)
                    subject?.onComplete()
                }
            }

            private class ErrorLogger(private val pls: String) : Consumer<Throwable> {
                override fun accept(e: Throwable) {
                    AppLogger.error("Error creation playlist: $pls", e)
                }

            }
        }
    }
}
