/*
 * Holds the navigation state for one list of tracks in the plugin: an item number that selects the
 * kind of list, plus owner id, second id, access hash, read-only flag, filter and a stack of
 * earlier states. The state is stored three ways: through Parcel, through SharedPreferences under
 * "state.vk5." keys, and as PreviousData entries that copyWith and pushCurrent push and
 * popPrevious or previousState read back. Loading runs loadAudioObservable, then
 * resolveFromPlaylist, then getTracksByItem, which reads VkDB for offline items or calls VkApi
 * otherwise. Online results are written to VkDB positions by withCache, and on most errors the
 * code falls back to those cached positions. Parcel and preference readers must use the same field
 * order and keys as their writers.
 */
package io.landaria.player.vk.plugin

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import io.reactivex.Completable
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.getArrayList
import io.landaria.player.Datas.states.putIterable
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Helpers.actioncontroller.TracksActionModeController
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.PlaylistDataSource
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.helpers.MultipleActionVkController
import io.landaria.player.vk.helpers.RemoteSizeHelper
import io.landaria.player.vk.helpers.VkDB
import java.util.ArrayList
import java.util.Stack

class VkState : AbsState<VkAudios> {

    /**
     * Owner id. A value of 0 means "current account" for items 0, 1, 7 and 8, because resolvedId
     * then substitutes the logged-in user id.
     */
    var id: Long = 0
    /**
     * Passed as the first argument to VkApi.getPlaylistVk and to VkDB.getPlaylist, together with
     * resolvedId.
     */
    var secondId: Long = 0
        private set
    var accessHash: String? = null
        private set
    var readOnly: Boolean = false
        private set
    /**
     * History of earlier states. The field initializer runs before every constructor body, so the
     * preferences constructor fills an empty stack, and the parcel constructor replaces it.
     */
    private var previousStack = PreviousDataStack()

    /**
     * Maps groups of item numbers to one resource id each. Items not listed, such as 4, 5 or the
     * -1 default of copyWith, throw IllegalArgumentException.
     */
    override fun getDefaultTitleResId(): Int {
        return when(itemId) {
            0, 7, 8 -> 2130771974
            1, 10, 13, 26 -> 2130771978
            2, 9, 11, 19, 24 -> 2130771981
            3, 12, 14, 20, 25 -> 2130771982
            6 -> 2130771986
            15 -> 2130771984
            16 -> 2130771983
            17, 18 -> 2130771985
            21, 22, 23 -> 2130772435
            else -> throw IllegalArgumentException("Unknown ItemList, item = $itemId")
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after super: id, secondId,
     * readOnly byte, accessHash, then the stack. A null stack becomes a new empty one.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        id = parcel.readLong()
        secondId = parcel.readLong()
        readOnly = parcel.readByte() == 1.toByte()
        accessHash = parcel.readString()
        previousStack = parcel.readParcelable<PreviousDataStack>(PreviousDataStack::class.java.classLoader)
                ?: PreviousDataStack()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(id)
        dest.writeLong(secondId)
        dest.writeByte((if (readOnly) 1 else 0).toByte())
        dest.writeString(accessHash)
        // Written last, so the constructor above must read it last.
        dest.writeParcelable(previousStack, 0)
    }

    /**
     * Rebuilds a state saved by saveExtras. Scroll lists start empty because they are not stored
     * under these keys, and missing keys give item 0, id 0, no strings and read-only false.
     */
    constructor(pref: SharedPreferences): super(
        pref.getInt("state.vk5.item", 0),
        VkPlugin.pluginId,
        pref.getString("state.vk5.title", null),
        pref.getString("state.vk5.search", null),
        pref.getString("state.vk5.prev_fragment", null),
        pref.getString("state.vk5.prev_filter", null),
        ArrayList(),
        ArrayList(),
        pref.getInt("state.vk5.queue_modified", 0)) {
        id = pref.getLong("state.vk5.id", 0)
        secondId = pref.getLong("state.vk5.id2", 0)
        accessHash = pref.getString("state.vk5.access_hash", null)
        readOnly = pref.getBoolean("state.vk5.read_only", false)
        // Restores the saved history only if all of its parallel lists agree in size; otherwise
        // the stack stays empty.
        previousStack.readPreferences(pref)
    }

    /**
     * Every optional argument has a default, and null scroll lists are replaced with fresh empty
     * lists before reaching super.
     */
    constructor(
        item: Int,
        title: String? = null,
        filter: String? = null,
        id: Long = 0,
        secondId: Long = 0,
        readOnly: Boolean = false,
        previousFragmentInSearch: String? = null,
        previousFragmentFilter: String? = null,
        scrollPositionList: ArrayList<Int>? = null,
        scrollPaddingTopList: ArrayList<Int>? = null,
        accessHash: String? = null,
        queueModified: Int = 0)
        : super(item, VkPlugin.pluginId, title, filter, previousFragmentInSearch, previousFragmentFilter,
        scrollPositionList ?: ArrayList(), scrollPaddingTopList ?: ArrayList(), queueModified) {
        this.id = id
        this.secondId = secondId
        this.accessHash = accessHash
        this.readOnly = readOnly
    }

    /**
     * Builds the next state for navigation. Unless pushCurrent is false, this state is recorded on
     * the history before cloning. Any field not passed is reset to its default instead of
     * inherited; for example, copyWith(item = 2) yields title, filter and accessHash null and id
     * 0. The item default -1 matches no branch of getDefaultTitleResId.
     */
    fun copyWith(
        item: Int = -1,
        title: String? = null,
        id: Long = 0,
        secondId: Long = 0,
        accessHash: String? = null,
        readOnly: Boolean = false,
        filter: String? = null,
        previousFragmentInSearch: String? = null,
        pushCurrent: Boolean = true,
        queueModified: Int = 0): VkState {
        if (pushCurrent) {
            pushCurrent()
        }
        return clone().apply {
            this.itemId = item
            this.title = title
            this.id = id
            this.secondId = secondId
            this.accessHash = accessHash
            this.readOnly = readOnly
            this.filter = filter
            this.previousFragmentInSearch = previousFragmentInSearch
            this.queueModified = queueModified
        }
    }

    /**
     * Clears fields according to the item group, and items outside every group are left untouched.
     * Items 2, 3, 9, 12, 11 and 14 keep id, title and filter but drop secondId and accessHash.
     * Items 17 and 18 keep filter, so the search text survives.
     */
    fun resetByItem() {
        when (itemId) {
            0,
            1,
            6,
            7,
            8,
            15,
            21,
            22 -> {
                id = 0
                title = null
                readOnly = false
                filter = null
                previousFragmentInSearch = null
            }
            2,
            3,
            9,
            12 -> {
                secondId = 0
                accessHash = null
                readOnly = false
            }
            11,
            14 -> {
                secondId = 0
                accessHash = null
                readOnly = false
            }
            17,
            18 -> {
                id = 0
                secondId = 0
                accessHash = null
                title = null
                readOnly = false
            }
        }
    }

    fun isPlaylistItem(): Boolean =
            itemId == 22
                    || itemId == 21
                    || itemId == 7

    /**
     * Only item 26 with queueModified equal to 0 loads a whole playlist and wraps it in a
     * PlaylistDataSource holding both the tracks and the playlist object. All other states,
     * including item 26 after the queue was modified, defer to elseAction.
     */
    fun resolveFromPlaylist(elseAction: () -> Observable<ItemProvider<*>>)
            : Observable<ItemProvider<*>> =
            when {
                queueModified != 0 -> elseAction()
                itemId == 26 -> {
                    VkApi.getPlaylistVk(secondId, resolvedId, accessHash)
                            .map {
                                // Each playlist fetched online is stored, so the fallback below
                                // can serve it later under the same secondId and resolvedId.
                                VkDB.instance.savePlaylist(it)
                                it
                            }
                            .onErrorResumeNext { error: Throwable ->
                                if (error is IllegalStateException) {
                                    // IllegalStateException passes through unchanged; every other
                                    // error tries the local copy.
                                    Observable.error<PlaylistVk>(error)
                                } else {
                                    // Fall back to the playlist stored in the local database
                                    Observable.fromCallable<PlaylistVk> {
                                        // If nothing is stored, the original network error is
                                        // rethrown rather than a null-related one.
                                        VkDB.instance.getPlaylist(secondId, resolvedId) ?: throw error
                                    }
                                }
                            }
                            .flatMap {
                                Observable.just(
                                        PlaylistDataSource(
                                                VkAudios(
                                                        this,
                                                        it.tracks!!.toMutableList()),
                                                it))
                            } as Observable<ItemProvider<*>>
                }
                else -> elseAction()
            }

    /**
     * An empty list bound to this state, with no loading done.
     */
    override fun getAudioListSource(): VkAudios = VkAudios(this, ArrayList())

    /**
     * Non-playlist cases map the track list from getTracksByItem into VkAudios bound to this
     * state.
     */
    override fun loadAudioObservable(): Observable<ItemProvider<*>> =
        resolveFromPlaylist {
            getTracksByItem(this).map { VkAudios(this@VkState, it) }
        }

    /**
     * Reads VkDB on the calling thread.
     */
    override val audioListQueueSync: VkAudios
        get() = VkAudios(this, VkDB.instance.getCurrentTracks())

    /**
     * Offline items read saved tracks from the database on the calling thread; every other item
     * yields an empty list.
     */
    override val audioListQueue: VkAudios
        get() = VkAudios(this, if (isOfflineItem()) getSavedTracks(this) else ArrayList())

    override val isDefaultState: Boolean
        get() = super.isDefaultState && itemId == 26

    /**
     * Items 1, 10 and 13 prefer the stored title and fall back to a resource string. Unlisted
     * items, such as 26, return title, which may be null.
     */
    override val defaultTitle: String?
        get() = when (itemId) {
            0,
            7,
            8 -> ResourceUtils.getStringById(2131230761)
            1,
            10,
            13 -> {
                title ?: ResourceUtils.getStringById(2131230726)
            }
            6 -> ResourceUtils.getStringById(2131230941)
            15 -> ResourceUtils.getStringById(2131230947)
            16 -> ResourceUtils.getStringById(2131230816)
            17 -> ResourceUtils.getStringById(2131230722)
            18 -> ResourceUtils.getStringById(2131230761)
            21,
            22,
            23 -> ResourceUtils.getStringById(2131231290)
            else -> title
        }

    // R.string.nothing_found_pull
    override val identifier: String?
        get() = App.instance.getString(2131230870)

    /**
     * Items 17 and 19 show the filter instead of the title. This value is also the title key for
     * cached positions, so item 17 with filter "rock" caches under "rock".
     */
    override fun getDisplayTitle(): String? =
            if (itemId != 17 && itemId != 19) {
                title
            } else filter

    // Falls back to the logged-in account's id when no explicit owner id is set
    val resolvedId: Long
        get() = if ((itemId == 0 || itemId == 1
                        || itemId == 7 || itemId == 8)
                && id == 0L) {
            // VkAccount.load() runs on every read of this property.
            VkAccount.load().userId
        } else id

    /**
     * Exactly the items that getSavedTracks handles. getTracksByItem sends these to the database
     * instead of VkApi, and they skip position caching.
     */
    fun isOfflineItem(): Boolean =
            itemId == 6
                    || itemId == 8
                    || itemId == 11
                    || itemId == 14
                    || itemId == 23

    fun isOffline(): Boolean = isOfflineItem()

    /**
     * isSourceReadyOrModified comes from the base class.
     */
    fun isOfflineAvailable(): Boolean = isOfflineItem() && isSourceReadyOrModified

    /**
     * Overlaps isOfflineItem but is not equal to it: item 0 is listed here though not offline,
     * while offline item 23 is missing.
     */
    override val isSourceReady: Boolean
        get() = itemId == 8
                    || itemId == 0
                    || itemId == 11
                    || itemId == 14
                    || itemId == 6

    /**
     * Starts replacing the current tracks in VkDB on RemoteSizeHelper.scheduler and returns true
     * without waiting for the write. The cast assumes the list is VkAudios.
     */
    override fun isAudiosSavable(audios: AbsAudios<*>): Boolean {
        Completable.fromAction {
            VkDB.instance.replaceCurrent((audios as VkAudios).items, true)
        }.subscribeOnAndObserveMain(RemoteSizeHelper.scheduler).subscribe()
        return true
    }

    override val isRemovable: Boolean
        get() = previousFragmentInSearch == null

    /**
     * Fire-and-forget: the database is cleared on the helper scheduler after this method returns.
     */
    override fun clearAudios() {
        Completable.fromAction { VkDB.instance.clearCurrentVk() }
                .subscribeOnAndObserveMain(RemoteSizeHelper.scheduler).subscribe()
    }

    fun clearHistory() {
        previousStack.clear()
    }

    /**
     * Snapshots the fields PreviousData can hold. Scroll positions and other base-class data are
     * not part of the entry.
     */
    fun pushCurrent() {
        previousStack.push(PreviousData(
                itemId,
                title,
                id,
                secondId,
                accessHash,
                readOnly,
                filter,
                previousFragmentInSearch,
                queueModified))
    }

    /**
     * Pushes a bare item-1 entry. Popping it gives item 1 with no title, id 0 and no access hash,
     * so resolvedId falls back to the account user.
     */
    fun pushEmpty() {
        previousStack.push(PreviousData(1, null, 0, 0, null, false, null, null, 0))
    }

    fun hasPrevious() = previousStack.isNotEmpty()

    /**
     * Peeks without removing, so reading it twice returns two clones of the same top entry.
     */
    override val previousState: VkState?
        get() = if (hasPrevious()) popPrevious(false) else null

    /**
     * With remove true the top entry is popped; with false the last element, which is the top of a
     * Stack, is only read. The result is a clone of this state with the nine PreviousData fields
     * overwritten, and any other state comes from the clone.
     */
    fun popPrevious(remove: Boolean = true): VkState? {
        if (hasPrevious()) {
            val data = if (remove) previousStack.pop() else previousStack.lastOrNull()
            if (data != null) {
                return clone().apply {
                    itemId = data.item
                    title = data.title
                    id = data.id
                    secondId = data.secondId
                    accessHash = data.accessHash
                    readOnly = data.readOnly
                    filter = data.filter
                    previousFragmentInSearch = data.previousFragmentInSearch
                    queueModified = data.queueModified
                }
            }
        }
        return null
    }

    /**
     * Only items 17 and 18, and only while the "searchbitrate" preference is true.
     */
    override val isSearchable: Boolean
        get() = (itemId == 18 || itemId == 17) && App.preferences.getBoolean("searchbitrate", false)

    /**
     * Keys must match the preferences constructor. The history is written after the scalar fields
     * into the same editor.
     */
    override fun saveExtras(editor: SharedPreferences.Editor) {
        editor.putString("state.vk5.title", title)
                .putInt("state.vk5.item", itemId)
                .putString("state.vk5.search", filter)
                .putLong("state.vk5.id2", secondId)
                .putLong("state.vk5.id", id)
                .putBoolean("state.vk5.read_only", readOnly)
                .putString("state.vk5.prev_fragment", previousFragmentInSearch)
                .putString("state.vk5.access_hash", accessHash)
                .putInt("state.vk5.queue_modified", queueModified)
        previousStack.save(editor)
    }

    override fun createActionController(fragment: AbsTracksFragment<*, *>): TracksActionModeController {
        return MultipleActionVkController(fragment)
    }

    override fun clone() = super.clone() as VkState

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares base-class equality plus id, secondId and readOnly. Two states that differ only in
     * accessHash or history are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as VkState

        if (id != other.id) return false
        if (secondId != other.secondId) return false
        if (readOnly != other.readOnly) return false

        return true
    }

    /**
     * Mixes the same three fields that equals compares, on top of super.hashCode(), so equal
     * states hash equally.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + secondId.hashCode()
        result = 31 * result + readOnly.hashCode()
        return result
    }

    override fun toString(): String {
        return "VkStateData{" +
                "id='" + id + '\'' +
                ", secondId='" + secondId + '\'' +
                ", accessHash='" + accessHash + '\'' +
                ", readOnly=" + readOnly +
                "} " + super.toString()
    }

    /**
     * Index 0 is the oldest entry and the last index is the top, which is the order used by both
     * parceling and preferences.
     */
    class PreviousDataStack : Stack<PreviousData>, Parcelable {

        constructor()

        /**
         * Writing a null array produces a null here, which leaves the stack empty. addAll keeps
         * index order, so the top entry stays on top.
         */
        constructor(parcel: Parcel) {
            val data = parcel.createTypedArray(PreviousData.CREATOR)
            if (data != null && data.isNotEmpty()) {
                addAll(data)
            }
        }

        /**
         * Stores each field as its own list, parallel by index from bottom to top. When the stack
         * is empty, every key is removed so that an older history cannot be read back later.
         */
        fun save(editor: SharedPreferences.Editor) {
            if (isEmpty()) {
                editor
                        .remove("state.vk5.previous_second_id_list")
                        .remove("state.vk5.previous_item_list")
                        .remove("state.vk5.previous_title_list")
                        .remove("state.vk5.previous_id_list")
                        .remove("state.vk5.previous_access_hash_list")
                        .remove("state.vk5.previous_read_only_list")
                        .remove("state.vk5.previous_filter_list")
                        .remove("state.vk5.previous_fragment_in_search_list")
                        .remove("state.vk5.previous_queue_modified_list")
            } else {
                editor.putIterable("state.vk5.previous_second_id_list", map { it?.secondId })
                editor.putIterable("state.vk5.previous_item_list", map { it?.item })
                editor.putIterable("state.vk5.previous_title_list", map { it?.title })
                editor.putIterable("state.vk5.previous_id_list", map { it?.id })
                editor.putIterable("state.vk5.previous_access_hash_list", map { it?.accessHash })
                editor.putIterable("state.vk5.previous_read_only_list", map { it?.readOnly })
                editor.putIterable("state.vk5.previous_filter_list", map { it?.filter })
                editor.putIterable("state.vk5.previous_fragment_in_search_list", map { it?.previousFragmentInSearch })
                editor.putIterable("state.vk5.previous_queue_modified_list", map { it?.queueModified })
            }
        }

        /**
         * The item list sets the expected size, and every other list must exist with that same
         * size or no entry is restored. Unparsable numbers become 0 and unparsable booleans become
         * false. For example, 3 items but 2 titles restores nothing.
         */
        fun readPreferences(pref: SharedPreferences) {
            val itemArrayList = pref.getArrayList<Int>("state.vk5.previous_item_list",
                    null,
                    { it?.toIntOrNull() ?: 0 })
            val itemsSize = itemArrayList?.size ?: 0
            if (itemsSize > 0) {
                val titleArrayList = pref.getArrayList<String?>("state.vk5.previous_title_list",
                        null,
                        { it })
                val idArrayList = pref.getArrayList<Long>("state.vk5.previous_id_list",
                        null,
                        { it?.toLongOrNull() ?: 0 })
                val secondIdArrayList = pref.getArrayList<Long>("state.vk5.previous_second_id_list",
                        null,
                        { it?.toLongOrNull() ?: 0 })
                val accessHashArrayList = pref.getArrayList<String?>("state.vk5.previous_access_hash_list",
                        null,
                        { it })
                val readOnlyArrayList = pref.getArrayList<Boolean>("state.vk5.previous_read_only_list",
                        null,
                        { it?.toBoolean() ?: false })
                val filterArrayList = pref.getArrayList<String?>("state.vk5.previous_filter_list",
                        null,
                        { it })
                val fragmentInSearchArrayList = pref.getArrayList<String?>("state.vk5.previous_fragment_in_search_list",
                        null,
                        { it })
                val queueModifiedArrayList = pref.getArrayList<Int>("state.vk5.previous_queue_modified_list",
                        null,
                        { it?.toIntOrNull() ?: 0 })
                if (titleArrayList != null && itemsSize == titleArrayList.size
                        && idArrayList != null && itemsSize == idArrayList.size
                        && secondIdArrayList != null && itemsSize == secondIdArrayList.size
                        && accessHashArrayList != null && itemsSize == accessHashArrayList.size
                        && readOnlyArrayList != null && itemsSize == readOnlyArrayList.size
                        && filterArrayList != null && itemsSize == filterArrayList.size
                        && fragmentInSearchArrayList != null && itemsSize == fragmentInSearchArrayList.size
                        && queueModifiedArrayList != null && itemsSize == queueModifiedArrayList.size) {
                    // Pushing in index order rebuilds the bottom-to-top order that save wrote.
                    for (i in 0 until itemsSize) {
                        push(PreviousData(
                                itemArrayList!![i],
                                titleArrayList.getOrNull(i),
                                idArrayList[i],
                                secondIdArrayList[i],
                                accessHashArrayList[i],
                                readOnlyArrayList[i],
                                filterArrayList[i],
                                fragmentInSearchArrayList[i],
                                queueModifiedArrayList[i]))
                    }
                }
            }
        }

        override fun describeContents() = 0

        /**
         * Copies the entries in index order into an array for writeTypedArray.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (!isEmpty()) {
                val data = arrayOfNulls<PreviousData>(size)
                for (i in 0 until size) {
                    data[i] = get(i)
                }
                parcel.writeTypedArray(data, 0)
            } else {
                // The reading side always expects an array entry
                parcel.writeTypedArray<PreviousData>(null, 0)
            }
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Parcel looks up
         * for this nested class.
         */
        companion object CREATOR : Parcelable.Creator<PreviousDataStack> {
            override fun createFromParcel(parcel: Parcel): PreviousDataStack {
                return PreviousDataStack(parcel)
            }

            override fun newArray(size: Int): Array<PreviousDataStack?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * One history entry, holding the same nine fields that copyWith and popPrevious set on a
     * VkState.
     */
    data class PreviousData(
            val item: Int = -1,
            val title: String? = null,
            val id: Long = 0,
            val secondId: Long = 0,
            val accessHash: String? = null,
            val readOnly: Boolean = false,
            val filter: String? = null,
            val previousFragmentInSearch: String? = null,
            val queueModified: Int = 0): Parcelable {

        /**
         * Reads in the same order that writeToParcel below writes: int, string, two longs, string,
         * byte, two strings, int.
         */
        constructor(parcel: Parcel) : this(
                parcel.readInt(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readByte() != 0.toByte(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt())

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(item)
            parcel.writeString(title)
            parcel.writeLong(id)
            parcel.writeLong(secondId)
            parcel.writeString(accessHash)
            parcel.writeByte((if (readOnly) 1 else 0).toByte())
            parcel.writeString(filter)
            parcel.writeString(previousFragmentInSearch)
            parcel.writeInt(queueModified)
        }

        companion object CREATOR : Parcelable.Creator<PreviousData> {
            override fun createFromParcel(parcel: Parcel): PreviousData {
                return PreviousData(parcel)
            }

            override fun newArray(size: Int): Array<PreviousData?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VkState> = object : Parcelable.Creator<VkState> {
            override fun createFromParcel(source: Parcel): VkState {
                return VkState(source)
            }

            override fun newArray(size: Int): Array<VkState?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Handles only the five offline items and throws IllegalStateException for any other.
         * Items 8, 11, 14 and 23 merge cached positions from several types in the listed order and
         * drop duplicates; for example, [a, b] from the first type and [b, c] from the next give
         * [a, b, c].
         */
        fun getSavedTracks(state: VkState): List<VkAudio> =
                when(state.itemId) {
                    6 -> {
                        VkDB.instance.getCachedByType(state.filter)
                    }
                    8 -> {
                        positionedTracks(null, 0, 7, 1, 8)
                    }
                    11 -> {
                        positionedTracks(state.getDisplayTitle(), 2, 9, 10, 11)
                    }
                    14 -> {
                        positionedTracks(state.getDisplayTitle(), 3, 12, 13, 14)
                    }
                    23 -> {
                        positionedTracks(state.getDisplayTitle(), 21, 22)
                    }
                    else -> throw IllegalStateException()
                }

        /** The cached tracks positioned under any of these types for the title, in that order. */
        private fun positionedTracks(title: String?, vararg types: Int): List<VkAudio> =
                types.flatMap { VkDB.instance.getPositionedTracks(it, title) }.distinct()

        /**
         * For any item that is not offline and not listed in the when block, such as 19 or 24, the
         * IllegalStateException is thrown directly by this call rather than emitted by the
         * Observable. Items 17 and 18 search with an empty string when filter is null.
         */
        fun getTracksByItem(state: VkState): Observable<List<VkAudio>> {
            val observable: Observable<List<VkAudio>> =
                    if (state.isOfflineItem()) {
                        Observable.fromCallable<List<VkAudio>> { getSavedTracks(state) }
                    } else {
                        when (state.itemId) {
                            0 -> VkApi.getTracksFromUser(state.resolvedId)
                            1 -> VkApi.getPlaylistVk(
                                    state.secondId, state.resolvedId, state.accessHash).map { it.tracks!!.toMutableList() }
                            2, 3 -> VkApi.getTracksFromUser(state.resolvedId)
                            7, 26, 9, 10, 12, 13, 21, 22 -> VkApi.getPlaylistVk(
                                    state.secondId, state.resolvedId, state.accessHash).map { it.tracks!!.toMutableList() }
                            15 -> VkApi.getRecommendations(1)
                            16 -> VkApi.getRecommendations(8)
                            17 -> VkApi.searchTracks(state.filter ?: "")
                            18 -> VkApi.searchGlobalAudio(state.filter ?: "")
                            else -> throw IllegalStateException("state.itemId = ${state.itemId}")
                        }
                    }
            // Offline items and IllegalStateException errors fail as they are. Other errors read
            // the positions that withCache stored under the same itemId and display title, and if
            // that list is empty the original error is rethrown.
            return state.withCache(observable).onErrorResumeNext { error: Throwable ->
                if (state.isOfflineItem() || error is IllegalStateException) {
                    Observable.error<List<VkAudio>>(error)
                } else {
                    Observable.fromCallable<List<VkAudio>> {
                        val itemsFromCache = VkDB.instance.getPositionedTracks(state.itemId, state.getDisplayTitle())
                        if (itemsFromCache.isEmpty()) {
                            throw error
                        }
                        itemsFromCache
                    }
                }
            }
        }

        /**
         * The list passes through unchanged, and each emitted list is saved as positions under
         * itemId and display title, which are the keys the error fallback in getTracksByItem
         * reads.
         */
        private fun VkState.withCache(observable: Observable<List<VkAudio>>): Observable<List<VkAudio>> =
                if (!isCacheSkipped(this)) {
                    observable.map {
                        VkDB.instance.savePositions(it, itemId, getDisplayTitle())
                        it
                    }
                } else {
                    observable
                }

        /**
         * Not cached: offline items, which are already local, and items 7, 21, 22 and 15 to 18.
         * Among the online items, this leaves 0, 1, 2, 3, 9, 10, 12, 13 and 26 cached.
         */
        private fun isCacheSkipped(state: VkState): Boolean =
                state.isOffline()
                        || state.itemId == 7
                        || state.itemId == 21
                        || state.itemId == 22
                        || state.itemId == 15
                        || state.itemId == 16
                        || state.itemId == 17
                        || state.itemId == 18
    }
}
