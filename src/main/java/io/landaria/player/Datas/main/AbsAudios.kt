/*
 * Holds an ordered list of audio items. Subclasses supply the storage, lookup and URL resolution,
 * and the base class builds filtered, selected and shuffled lists through createWith. When this is
 * the list being played, the removal methods move PlayingService.indexTrack so that it follows the
 * same track, and ask the playing service to load again if the current audio changed. Each
 * in-place change ends in notifyChanged. getBitrate feeds getUrlData into SizeLoader, which
 * estimates a value from the local file length or the remote content length and stores it on the
 * audio.
 */
package io.landaria.player.Datas.main

import android.content.Intent
import io.reactivex.functions.Function
import io.landaria.player.App
import io.landaria.player.Datas.DataList
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Services.PlayingService
import io.landaria.player.Services.StartServiceTask
import io.landaria.player.vk.helpers.RemoteSizeHelper
import java.io.File
import java.util.ArrayList
import java.util.Observable
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * ITEM is the type that getItem returns and that createWith takes, so derived lists keep the
 * subclass's item type.
 */
abstract class AbsAudios<ITEM : AbsAudio>(var state: AbsState<*>) : Observable(), ItemProvider<AbsAudios<*>>, DataList, Cloneable {

    abstract fun positionOf(audio: AbsAudio): Int
    /**
     * getBitrate calls this with fromProgress set to false, and leaves withXPlatforms at its
     * default of false.
     */
    abstract fun getUrlData(position: Int, withXPlatforms: Boolean = false, fromProgress: Boolean = true): ThreadedObservable<UrlData<*>>
    abstract fun getActionController(fragment: BaseFragment, isMenu: Boolean): SingleActionListController<*>
    abstract fun moveItem(from: Int, to: Int, indexTrack: Boolean)
    abstract fun insertItem(position: Int, audio: ITEM, indexTrack: Boolean)
    abstract fun insertItems(position: Int, audios: List<*>)
    abstract fun assignFrom(audios: AbsAudios<ITEM>)
    abstract fun getItem(position: Int): ITEM
    abstract override fun size(): Int
    abstract fun setItems(items: List<*>)
    abstract fun copy(): AbsAudios<*>

    /**
     * Returns a known bitrate at once. Only when the bitrate is -1 and the audio is not
     * unplayable is it estimated from the size of its source.
     */
    fun getBitrate(position: Int): ThreadedObservable<Int> {
        val audio = getItem(position)
        val duration = audio.duration
        // Only the value -1 on a playable audio starts the estimate; any other value, 0 included,
        // is returned as is. For example, 180 gives just(180).
        if (duration == -1 && !audio.isUnplayable) {
            // The debounce drops an estimate when another follows within 100 ms, so a burst of URL
            // results passes on only the last one.
            val observable = getUrlData(position, fromProgress = false).observable
                    .flatMap(SizeLoader(audio))
                    .debounce(100, TimeUnit.MILLISECONDS)
            return ThreadedObservable(observable, true)
        }
        return ThreadedObservable.just(duration)
    }

    open fun release() {}

    /**
     * A null filter becomes the empty string, which every name contains, so it matches all items
     * up to the limit. An item matches on artistName or on a non-null artist2, ignoring case. The
     * scan stops once limit matches are collected: limit 2 over five matches keeps the first two
     * in list order.
     */
    fun filterAudiosWithArtist(filter: String?, limit: Int = Int.MAX_VALUE): AbsAudios<*> {
        val result = ArrayList<ITEM>()
        val fl = filter?.lowercase() ?: ""
        for (i in 0 until size()) {
            val audio = getItem(i)
            if (audio.artistName.lowercase().contains(fl)
                    || audio.artist2?.lowercase()?.contains(fl) == true) {
                result.add(audio)
                if (result.size >= limit) break
            }
        }
        return createWith(result)
    }

    /**
     * Works the same way as filterAudiosWithArtist but looks only at artistName.
     */
    fun filterAudios(filter: String?, limit: Int = Int.MAX_VALUE): AbsAudios<*> {
        val result = ArrayList<ITEM>()
        val fl = filter?.lowercase() ?: ""
        for (i in 0 until size()) {
            val audio = getItem(i)
            if (audio.artistName.lowercase().contains(fl)) {
                result.add(audio)
                if (result.size >= limit) break
            }
        }
        return createWith(result)
    }

    fun getSelectedAudios(selected: BooleanArray): AbsAudios<*> {
        return createWith(getSelectedItems(selected))
    }

    /**
     * Walks the flag array by its own length and returns the item at every true index, in
     * ascending order.
     */
    fun getSelectedItems(selected: BooleanArray): List<ITEM> {
        val selectedIndexes = selected
                .indices
                .filter { selected[it] }

        return selectedIndexes.map { getItem(it) }
    }

    /**
     * shuffledPositions is read two ways. With keepCurrentSong, entry i is the target slot for
     * item i. Without it, entry i is the source index of the item placed at position i.
     */
    fun shuffle(shuffledPositions: ArrayList<Int>, keepCurrentSong: Boolean): AbsAudios<*> {
        val oldSize = size()
        // An empty list returns this same object rather than a new one.
        if (oldSize == 0) {
            return this
        }

        val newList = ArrayList<ITEM>(shuffledPositions.size)
        if (keepCurrentSong) {
            // The TreeMap orders items by target slot. If two items share a slot, only the last is
            // kept. Example: positions [2,0,1] over A,B,C map 2→A, 0→B, 1→C, which gives B,C,A.
            val map = TreeMap<Int, ITEM>()
            for (i in shuffledPositions.indices) {
                if (i >= oldSize) break
                val getT = shuffledPositions[i]
                map[getT] = getItem(i)
            }

            newList.addAll(map.values)

            // Items past the end of shuffledPositions are appended in their original order.
            if (shuffledPositions.size < oldSize) {
                for (i in shuffledPositions.size until oldSize) {
                    newList.add(getItem(i))
                }
            }

            // The playing item is looked up only when indexTrack falls inside the old list.
            // indexOf compares with equals, so the first equal item wins.
            // PlayingService.indexTrack is rewritten whether or not this is the played list.
            val currentTrackPos = if (oldSize > PlayingService.indexTrack)
                newList.indexOf(getItem(PlayingService.indexTrack))
            else -1

            if (currentTrackPos != -1) {
                PlayingService.indexTrack = currentTrackPos
            }
        } else {
            // In this branch the result has exactly shuffledPositions.size items, and indexTrack
            // is left as it was.
            for (i in shuffledPositions.indices) {
                val getT = shuffledPositions[i]
                newList.add(getItem(getT))
            }
        }

        return createWith(newList)
    }


    /**
     * Removes items one at a time while walking the flags. removedCount turns each original
     * position into its current index, because earlier removals shift later items down.
     */
    fun removeSelected(selected: BooleanArray) {
        var indexTrack = PlayingService.indexTrack
        val currentAudio = PlayingService.currentAudio

        var removedCount = 0
        selected.forEachIndexed { position, isSelected ->
            if (isSelected) {
                val newPosition = position - removedCount
                // size() is read before the removal. The index steps back for each removal before
                // it, or when it sits on the last item and is not 0. Example: size 5, indexTrack
                // 3, removing 0 gives 2. With size 4, removing 3 gives 2.
                if (newPosition < indexTrack
                        || indexTrack == size() - 1
                        && indexTrack != 0) indexTrack--

                removeItem(newPosition)
                removedCount++
            }
        }

        // Only the played list writes back the index. It then compares currentAudio with the value
        // saved before the removals, and sends a load action if they differ and the service is
        // active.
        if (this === PlayingService.audios) {
            PlayingService.indexTrack = indexTrack
            if (currentAudio != PlayingService.currentAudio && PlayingService.isActive) {
                val context = App.instance
                AppLogger.debug("sendMessagePlayingServiceForeground " + "io.landaria.player.action.load")
                val intent = Intent(context, PlayingService::class.java)
                        .setAction("io.landaria.player.action.load")
                // If background work can't start yet, the same intent is posted to
                // StartServiceTask to run after 1500 ms.
                if (App.instance.canStartBackgroundWork()) {
                    context.startService(intent)
                } else {
                    App.handler.postDelayed(StartServiceTask(context, intent), 1500L)
                }
            }
        }
        // Observers are notified even when no flag was set.
        notifyChanged()
    }

    protected abstract fun createWith(list: List<ITEM>): AbsAudios<*>
    abstract val items: List<ITEM>
    protected abstract fun removeItem(position: Int)

    /**
     * Returns null for negative or out-of-range positions instead of calling getItem.
     */
    fun getItemOrNull(position: Int) = if (position < 0 || size() <= position) null else getItem(position)

    fun removeAndUpdate(position: Int) {
        val currentAudio = PlayingService.currentAudio
        // The new index is computed before removeItem, so getPositionAfterRemove sees the size
        // before removal.
        if (this === PlayingService.audios) {
            PlayingService.indexTrack = getPositionAfterRemove(position, size())
        }
        removeItem(position)

        if (this === PlayingService.audios) {
            if (currentAudio != PlayingService.currentAudio && PlayingService.isActive) {
                val context = App.instance
                AppLogger.debug("sendMessagePlayingServiceForeground " + "io.landaria.player.action.load")
                val intent = Intent(context, PlayingService::class.java)
                        .setAction("io.landaria.player.action.load")
                if (App.instance.canStartBackgroundWork()) {
                    context.startService(intent)
                } else {
                    App.handler.postDelayed(StartServiceTask(context, intent), 1500L)
                }
            }
        }
        notifyChanged()
    }

    /**
     * java.util.Observable.notifyObservers does nothing unless setChanged has marked the object
     * first.
     */
    protected fun notifyChanged() {
        setChanged()
        notifyObservers()
    }

    override fun createItem() = this

    public override fun clone(): AbsAudios<*> {
        // Object.clone makes a shallow copy, so state is cloned separately to keep the two lists
        // from sharing one state object.
        val audios = super.clone() as AbsAudios<*>
        audios.state = audios.state.clone()
        return audios
    }

    companion object {

        /**
         * Keeps the index when the removed position is at or after it, unless the index is the
         * last one and not 0; otherwise it steps back one. Example: indexTrack 2, size 5: removing
         * 1 gives 1, removing 3 gives 2. With indexTrack 4, removing 4 gives 3.
         */
        fun getPositionAfterRemove(position: Int, size: Int): Int {
            val currentIndex = PlayingService.indexTrack
            return if (position >= currentIndex
                    && (currentIndex != size - 1 || currentIndex == 0)) currentIndex else currentIndex - 1
        }

        /**
         * A moved playing item takes its new position, and moving another item across it shifts it
         * by one. Example: indexTrack 3, moving 1→4 gives 2, moving 5→2 gives 4, moving 3→0 gives
         * 0.
         */
        fun getPositionAfterMove(oldPosition: Int, newPosition: Int): Int {
            val currentIndex = PlayingService.indexTrack
            return if (currentIndex != oldPosition) {
                if (newPosition > oldPosition && currentIndex > oldPosition && currentIndex <= newPosition) {
                    currentIndex - 1
                } else if (newPosition < oldPosition && currentIndex < oldPosition && currentIndex >= newPosition) {
                    currentIndex + 1
                } else {
                    currentIndex
                }
            } else newPosition
        }
    }

    // Estimates the duration from the local file size or, for streams, the remote content length
    private class SizeLoader(private val audio: AbsAudio) : Function<UrlData<*>, io.reactivex.Observable<Int>> {

        /**
         * A zero size yields bitrate 0 without estimating. Streams read the remote content length
         * inside a Callable. Local files use File.length, which is 0 for a missing file.
         */
        override fun apply(urlData: UrlData<*>): io.reactivex.Observable<Int> {
            // Only the stream branch defers its work into fromCallable, so the remote length is
            // read on subscription. The file branch computes the value immediately inside apply.
            return if (urlData.isStreaming) {
                io.reactivex.Observable.fromCallable(Callable<Int> {

                    val size = RemoteSizeHelper.getContentLength(urlData.url)
                    val bitrate = if (size == 0L) {
                        0
                    } else {
                        RemoteSizeHelper.estimateDuration(audio.size, size)
                    }

                    // The value, 0 included, is stored on the audio before it is emitted.
                    audio.setBitrate(bitrate)
                    bitrate
                })
            } else {
                val size = File(urlData.url).length()
                val bitrate = if (size == 0L) {
                    0
                } else {
                    RemoteSizeHelper.estimateDuration(audio.size, size)
                }
                audio.setBitrate(bitrate)
                io.reactivex.Observable.just(bitrate)
            }
        }
    }
}
