/*
 * Models one screen state of the local music library: which list (all tracks, an artist, album,
 * genre, playlist, folder or playlist file) is shown, with its title, path, filter and related
 * fields, plus a back stack of earlier states. withState pushes the current fields onto
 * PreviousDataStack and returns a clone holding new fields. restorePreviousState pops or peeks
 * that stack into a clone, or falls back to the parent list type given by defaultItemValue. The
 * state is persisted to SharedPreferences through saveExtras and the SharedPreferences
 * constructor, and to a Parcel through writeToParcel and the Parcel constructor. audioListQueue
 * picks a query by item type and applies the filter, and createItemProvider wraps the result for
 * display.
 */
package io.landaria.player.Datas.states

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import io.reactivex.Completable
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Datas.AudioSearchDisplayItems
import io.landaria.player.Datas.AudiosAndAlbums
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.PlaylistAudioData
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.local.LocalArtist
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.PlaylistParser
import io.landaria.player.Helpers.actioncontroller.MultipleActionLocalController
import io.landaria.player.Helpers.actioncontroller.TracksActionModeController
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.DataSource.ItemType
import io.landaria.player.plugin.LocalPlugin
import java.io.File
import java.util.Stack

class LocalState : AbsState<LocalAudios> {
    /**
     * In audioListQueue, a value equal to ItemType.GENRE switches the album query to the
     * "composer" column; it is persisted under the "can_be_modified" key.
     */
    var addValue: Int = 0
    /**
     * Meaning depends on itemId: a playlist id as a decimal string, a folder path or a playlist
     * file path; it is also the only field that equals and hashCode add to the superclass
     * comparison.
     */
    var path: String? = null
    /**
     * Passed to the album query; changed only through the constructors, withState and
     * restorePreviousState.
     */
    var param: String? = null
        private set
    /**
     * Back stack of earlier states; a var because the Parcel constructor replaces it with the
     * stack read from the parcel.
     */
    private var previousStack = PreviousDataStack()

    // Parent list item to fall back to when there is no saved previous state
    private val defaultItemValue: Int?
        get() = when(itemId) {
            ItemType.ARTIST -> ItemType.ARTISTS
            ItemType.GENRE -> ItemType.GENRES
            ItemType.ALBUM -> ItemType.ALBUMS
            ItemType.PLAYLIST, ItemType.PLAYLIST_FILE -> ItemType.PLAYLISTS
            else -> null
        }

    /**
     * Playlists get one string resource, and every other item type shares a second one.
     */
    override val identifier: String
        get() = if (itemId == ItemType.PLAYLIST) App.instance.getString(2131230879)
        else App.instance.getString(R.string.pull_for_scanning)

    /**
     * Peeks without popping, because restorePreviousState(false) uses lastOrNull; each access
     * builds a new clone, and with an empty stack it returns a clone set to the parent list type.
     */
    override val previousState: LocalState?
        get() = if (hasPreviousState) restorePreviousState(false) else null

    val itemType: Int
        get() = itemId

    /**
     * True only when the superclass reports a default state and the item is an album or a
     * playlist.
     */
    override val isDefaultState: Boolean
        get() = super.isDefaultState && (itemId == ItemType.ALBUM || itemId == ItemType.PLAYLIST)

    override val isSourceReady: Boolean
        get() = itemId == ItemType.PLAYLIST

    override val isRemovable: Boolean
        get() = false

    override fun isPlaylist() = itemId == ItemType.PLAYLIST

    // A playlist keeps its id in the path.
    override val playlistId: Int
        get() = if (isPlaylist()) path?.toIntOrNull() ?: 0 else 0

    /**
     * Checked in order: an artist always sorts albums on top. An album with an empty title whose
     * previous state is not a genre never does. Example: album with title "" and an empty stack
     * gives previousState itemId ALBUMS, not GENRE, so false. Every other case reads the
     * preference, default false.
     */
    val isSortAlbumsTop: Boolean
        get() {
            if (itemId == ItemType.ARTIST) return true
            if (previousState?.itemId != ItemType.GENRE && title.isNullOrEmpty() && itemId == ItemType.ALBUM) return false
            return App.preferences.getBoolean("sortAlbums_top_check_add", false)
        }

    /**
     * True for ARTIST, GENRE, ALBUM, PLAYLIST and PLAYLIST_FILE even with an empty stack, so going
     * back from those always yields at least the parent list.
     */
    val hasPreviousState: Boolean
        get() = !previousStack.isEmpty() || defaultItemValue != null

    /**
     * Null scroll lists become empty lists; addValue defaults to 1 here but to 0 in withState.
     */
    constructor(item: Int, title: String? = null, search: String? = null, previousFragment: String? = null, path: String? = null, previousFilter: String? = null, addValue: Int = 1, scrollPositionList: ArrayList<Int>? = null, scrollPaddingTopList: ArrayList<Int>? = null, param: String? = null, queueModified: Int = 0)
        : super(
            item,
            LocalPlugin.packageName,
            title,
            search,
            previousFragment,
            previousFilter,
            scrollPositionList ?: ArrayList(),
            scrollPaddingTopList ?: ArrayList(),
            queueModified
        ) {
        this.path = path
        this.addValue = addValue

        this.param = param
    }

    /**
     * Reads the keys that saveExtras writes, using the same defaults for missing values (TRACKS,
     * null, 1, 0).
     */
    constructor(pref: SharedPreferences) : this(
        App.preferences.getInt("state.phone5.item", ItemType.TRACKS),
        pref.getString("state.phone5.title", null),
        pref.getString("state.phone5.search", null),
        pref.getString("state.phone5.previous_fragment", null),
        pref.getString("state.phone5.path", null),
        pref.getString("state.phone5.previous_filter", null),
        pref.getInt("state.phone5.can_be_modified", 1),
        pref.getArrayList("state.phone5scroll_position", null) { it?.toIntOrNull() ?: 0 },
        pref.getArrayList("state.phone5.scroll_padding_top", null) { it?.toIntOrNull() ?: 0 },
        pref.getString("state.phone5.3_param", null),
        pref.getInt("state.phone5.queue_modified", 0)
    ) {
        // Runs after the primary constructor, so it pushes into the empty stack created by the
        // field initializer.
        previousStack.loadFromPreferences(pref)
    }

    /**
     * Read order must match writeToParcel: after the superclass fields come path, addValue, param
     * and then the stack; a null stack is replaced with an empty one.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        path = parcel.readString()
        addValue = parcel.readInt()
        param = parcel.readString()
        previousStack = parcel.readParcelable<PreviousDataStack>(PreviousDataStack::class.java.classLoader) ?: PreviousDataStack()
    }

    /**
     * Starts with an empty item list.
     */
    override fun getAudioListSource() = LocalAudios(this, arrayListOf())

    /**
     * Built from the default playlist's tracks; a non-empty filter narrows them, and the cast
     * requires filterAudios to return a LocalAudios.
     */
    override val audioListQueueSync: LocalAudios get() = LocalAudios(this, playlistDB().defaultPlaylistTracks).run {
        if (TextUtils.isEmpty(filter))
            this
        else
            filterAudios(filter) as LocalAudios
    }

    /**
     * ARTIST, ALBUM, PLAYLIST and GENRE require a non-null title, and PLAYLIST, FOLDER_TRACKS and
     * PLAYLIST_FILE require a non-null path; otherwise the !! throws. Unknown item types yield an
     * empty list.
     */
    override val audioListQueue: LocalAudios get() = LocalAudios(this, when(itemType) {
        ItemType.TRACKS -> PlaylistDB.loadLocalAudios()
        ItemType.ARTIST -> LocalArtist.queryArtistAlbumRows(title!!)
        ItemType.ALBUM -> {
            // An addValue equal to ItemType.GENRE makes the album query use the "composer" column.
            val album = LocalAlbum.queryAlbumAudios(title!!, path, isSortAlbumsTop, param, if (addValue == ItemType.GENRE) "composer" else null)
            album
        }
        ItemType.PLAYLIST -> {
            // Existence is checked by title, but the playlist is loaded by the id parsed from
            // path. Example: path "12" loads playlist 12; a non-numeric path throws
            // NumberFormatException.
            if (playlistDB().playlistExists(title!!)) playlistDB().getPlaylist(path!!.toLong()) else arrayListOf()
        }
        ItemType.FOLDER -> {
            // An empty or null folder path gives an empty list instead of a load.
            if (path.isNullOrEmpty()) arrayListOf() else LocalFolderFragment.loadTracksInFolder(path!!, "")
        }
        ItemType.FOLDER_TRACKS -> {
            val file = File(path!!)
            if (file.exists()) LocalFolderFragment.loadFolderTracks(file)
            else arrayListOf()
        }
        ItemType.PLAYLIST_FILE -> {
            // A missing file gives an empty list before the parser is reached.
            if (File(path!!).exists()) PlaylistParser.parse(File(path!!), App.instance) else arrayListOf()
        }
        ItemType.GENRE -> GenreData.queryGenreTracks(title!!)
        else -> arrayListOf()
    }).run {
        // The filter is applied after loading, so every item type is narrowed the same way.
        if (TextUtils.isEmpty(filter))
            this
        else
            filterAudios(filter) as LocalAudios
    }

    /**
     * fromCallable defers the work until subscription, and it runs again on each subscription.
     */
    override fun loadAudioObservable(): Observable<ItemProvider<*>> = Observable.fromCallable {
        createItemProvider(audioListForPlayback)
    }

    /**
     * A non-zero queueModified returns the plain tracks, skipping every wrapper. Example: GENRE
     * titled "Jazz" queries albums with authority null, column "Jazz" and by "composer". ARTIST
     * passes its title as authority with column and by null. A playlist with a blank title or no
     * PlaylistData match falls back to the plain tracks.
     */
    fun createItemProvider(audios: LocalAudios): ItemProvider<*> {
        if (queueModified != 0) return audios
        return when(itemId) {
            ItemType.ARTIST, ItemType.GENRE -> {
                val artistName = if (itemId == ItemType.GENRE) null else title
                val genreName = if (itemId == ItemType.GENRE) title else null
                val mimeType = if (itemId == ItemType.GENRE) "composer" else null
                val list = LocalAlbum.queryAlbumList(filter, authority = artistName, column = genreName, by = mimeType, addArtist = isSortAlbumsTop)
                AudiosAndAlbums(audios, list)
            }
            ItemType.ALBUM -> {
                AudioSearchDisplayItems(audios)
            }
            ItemType.PLAYLIST -> {
                if (!title.isNullOrBlank())
                    PlaylistData.findByTitle(title!!)?.let { PlaylistAudioData(audios, it) } ?: audios
                else
                    audios
            }
            else -> {
                audios
            }
        }
    }

    /**
     * Unless saveCurrent is false, records the current fields on the back stack before cloning.
     * Every listed field is then overwritten, so arguments left out reset to -1, null or 0 instead
     * of carrying over. Unlisted fields, such as the scroll lists, come from the clone.
     */
    fun withState(item: Int = -1, title: String? = null,
                  path: String? = null, addValue: Int = 0, param: String? = null,
                  filter: String? = null, previousFilter: String? = null, previousFragmentInSearch: String? = null, queueModified: Int = 0, saveCurrent: Boolean = true): LocalState {
        if (saveCurrent) {
            savePreviousData()
        }
        return clone().apply {
            itemId = item
            this.title = title
            this.path = path
            this.addValue = addValue
            this.param = param
            this.filter = filter
            this.previousFilter = previousFilter
            this.previousFragmentInSearch = previousFragmentInSearch
            this.queueModified = queueModified
        }
    }

    /**
     * Narrows the superclass clone to LocalState; it fails with ClassCastException if the
     * superclass returns another type.
     */
    override fun clone(): LocalState = super.clone() as LocalState

    override fun createActionController(fragment: AbsTracksFragment<*, *>): TracksActionModeController = MultipleActionLocalController(fragment)

    /**
     * Key names and value types must stay in step with the SharedPreferences constructor; the
     * stack is written last through its own parallel lists.
     */
    override fun saveExtras(editor: SharedPreferences.Editor) {
        editor.putString("state.phone5.title", title)
            .putInt("state.phone5.item", itemId)
            .putString("state.phone5.search", filter)
            .putString("state.phone5.previous_fragment", previousFragmentInSearch)
            .putString("state.phone5.previous_filter", previousFilter)
            .putString("state.phone5.path", path)
            .putInt("state.phone5.can_be_modified", addValue)
        editor.putIterable("state.phone5scroll_position", scrollPositionList)
        editor.putIterable("state.phone5.scroll_padding_top", scrollPaddingTopList)
        editor.putString("state.phone5.3_param", param)
            .putInt("state.phone5.queue_modified", queueModified)
        previousStack.saveToPreferences(editor)
    }

    /**
     * Beyond the superclass fields, only path is compared; addValue, param and the back stack are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as LocalState

        if (path != other.path) return false

        return true
    }

    override fun isDefault(): Boolean {
        return super.isDefault()
    }

    /**
     * Clears only the back stack; the current fields stay as they are.
     */
    override fun reset() {
        previousStack.clear()
    }

    /**
     * Mixes the same extra field, path, that equals compares, so equal states hash equally.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        return result
    }

    /**
     * Any item type not listed, such as the -1 that restorePreviousState can set, throws
     * IllegalArgumentException.
     */
    override fun getDefaultTitleResId() = when {
        itemId == ItemType.TRACKS -> 2130771974
        itemId == ItemType.ALBUM || itemId == ItemType.ALBUMS -> 2130771975
        itemId == ItemType.PLAYLIST || itemId == ItemType.PLAYLIST_FILE || itemId == ItemType.PLAYLISTS -> 2130771978
        itemId == ItemType.ARTIST || itemId == ItemType.ARTISTS -> 2130771976
        itemId == ItemType.GENRE || itemId == ItemType.GENRES -> 2130771977
        itemId == ItemType.FOLDER_TRACKS || itemId == ItemType.FOLDER -> 2130771979
        else -> throw IllegalArgumentException("Unknown ItemList")
    }

    /**
     * Used only when title is null or empty. For albums, artists and genres, an empty title picks
     * the search-query string, while a null title picks the plural string. Example: ALBUM with ""
     * gives search_query_audios_albums, and with null gives phone_multii_albums. Types not listed
     * return the title as is.
     */
    override val defaultTitle: String?
        get() = if (TextUtils.isEmpty(title)) {
            when {
                itemType == ItemType.TRACKS -> ResourceUtils.getStringById(R.string.dir_download)
                itemType == ItemType.FOLDER || itemType == ItemType.FOLDER_TRACKS -> ResourceUtils.getStringById(R.string.mtrl_chip_text_file)
                itemType == ItemType.ALBUM || itemType == ItemType.ALBUMS -> ResourceUtils.getStringById(title?.let { R.string.search_query_audios_albums } ?: R.string.phone_multii_albums)
                itemType == ItemType.ARTIST || itemType == ItemType.ARTISTS -> ResourceUtils.getStringById(title?.let { R.string.search_query_audios_artists } ?: R.string.phone_multii_artists)
                itemType == ItemType.GENRE || itemType == ItemType.GENRES -> ResourceUtils.getStringById(title?.let { R.string.search_query_audios_genres } ?: R.string.phone_multii_genres)
                itemType == ItemType.PLAYLIST || itemType == ItemType.PLAYLIST_FILE || itemType == ItemType.PLAYLISTS -> ResourceUtils.getStringById(R.string.phone_multii_playlists)
                else -> title
            }
        } else {
            title
        }

    /**
     * Clears playlist 0 inside a Completable; errors go to subscribeLoggingErrors.
     */
    override fun clearAudios() {
        Completable.fromCallable {
            playlistDB().clearPlaylist(0L)
        }.subscribeOnAndObserveMain().subscribeLoggingErrors()
    }

    override fun describeContents(): Int = 0

    /**
     * Order must mirror the Parcel constructor: superclass fields, then path, addValue, param and
     * the stack.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(path)
        dest.writeInt(addValue)
        dest.writeString(param)
        dest.writeParcelable(previousStack, 0)
    }

    /**
     * Replaces the default playlist with the given items asynchronously and returns false. The
     * cast requires a LocalAudios argument.
     */
    override fun isAudiosSavable(audios: AbsAudios<*>): Boolean {
        audios as LocalAudios
        Completable.fromCallable {
            if (false) {
                playlistDB().insertAudios(audios.items, path!!.toLong(), true)
            } else {
                playlistDB().replaceDefaultPlaylist(audios.items)
            }
        }
            .subscribeOnAndObserveMain().subscribe()
        return false
    }

    /**
     * Snapshots nine fields; scroll lists and other superclass fields are not kept on the stack.
     */
    fun savePreviousData() {
        previousStack.push(PreviousData(
                itemId,
                title,
                path,
                addValue,
                param,
                filter,
                previousFilter,
                previousFragmentInSearch,
                queueModified))
        AppLogger.debug("#SaveState savePreviousData(${previousStack.size}), stack = $previousStack")
    }

    /**
     * With pop true the top entry is removed, and with pop false it is only read. If the stack is
     * empty but a parent type exists, the clone keeps every field and changes only itemId.
     * Example: ARTIST "X" becomes ARTISTS with title still "X".
     */
    fun restorePreviousState(pop: Boolean = true): LocalState {
        var localState = if (hasPreviousState) {
            val prev = if (pop && !previousStack.isEmpty()) {
                previousStack.pop()
            } else {
                previousStack.lastOrNull()
            }
            prev?.let {
                clone().apply {
                    itemId = prev.item
                    title = prev.title
                    path = prev.path
                    addValue = prev.addValue
                    param = prev.param
                    filter = prev.filter
                    previousFilter = prev.previousFilter
                    previousFragmentInSearch = prev.previousFragmentInSearch
                    queueModified = prev.queueModified
                }
            }
        } else {
            null
        }
        if (localState == null) {
            localState = clone().apply {
                // With neither a stack entry nor a parent type, itemId becomes -1.
                itemId = defaultItemValue ?: -1
            }
        }
        AppLogger.debug("#SaveState restorePreviousState($pop, ${previousStack.size}), stack = $previousStack")
        return localState
    }

    override fun toString(): String {
        return "LocalState(path=$path, addValue=$addValue) ${super.toString()}"
    }

    /**
     * Immutable snapshot of one back-stack entry; equals and hashCode cover all nine fields.
     */
    class PreviousData(val item: Int = -1,
                       val title: String? = null,
                       val path: String? = null,
                       val addValue: Int = 0,
                       val param: String? = null,
                       val filter: String? = null,
                       val previousFilter: String? = null,
                       val previousFragmentInSearch: String? = null,
                       val queueModified: Int = 0) : Parcelable {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PreviousData) return false
            return item == other.item &&
                    title == other.title &&
                    path == other.path &&
                    addValue == other.addValue &&
                    param == other.param &&
                    filter == other.filter &&
                    previousFilter == other.previousFilter &&
                    previousFragmentInSearch == other.previousFragmentInSearch &&
                    queueModified == other.queueModified
        }

        override fun hashCode(): Int {
            var result = item
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (path?.hashCode() ?: 0)
            result = 31 * result + addValue
            result = 31 * result + (param?.hashCode() ?: 0)
            result = 31 * result + (filter?.hashCode() ?: 0)
            result = 31 * result + (previousFilter?.hashCode() ?: 0)
            result = 31 * result + (previousFragmentInSearch?.hashCode() ?: 0)
            result = 31 * result + queueModified
            return result
        }

        override fun toString(): String {
            return "PreviousData(item=$item, title=$title, path=$path, addValue=$addValue, param=$param, filter=$filter, previousFilter=$previousFilter, previousFragmentInSearch=$previousFragmentInSearch, queueModified=$queueModified)"
        }

        /**
         * Reads fields in the exact order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(item)
            parcel.writeString(title)
            parcel.writeString(path)
            parcel.writeInt(addValue)
            parcel.writeString(param)
            parcel.writeString(filter)
            parcel.writeString(previousFilter)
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

    /**
     * Back stack of PreviousData; as a java.util.Stack, index 0 is the bottom and push appends at
     * the top.
     */
    class PreviousDataStack() : Stack<PreviousData>(), Parcelable {

        /**
         * A null or empty array leaves the stack empty; entries are added bottom to top, keeping
         * the written order.
         */
        constructor(parcel: Parcel) : this() {
            val types = parcel.createTypedArray(PreviousData.CREATOR)
            if (types?.isNotEmpty() == true) {
                this.addAll(types)
            }
        }

        /**
         * An empty stack removes all nine keys so stale lists are not reloaded. Otherwise it
         * writes one list per field, iterated from bottom to top, which loadFromPreferences pushes
         * back in the same order.
         */
        fun saveToPreferences(editor: SharedPreferences.Editor) {
            if (isEmpty()) {
                editor.remove("state.phone5.previous_item_list")
                    .remove("state.phone5.previous_title_list")
                    .remove("state.phone5.previous_path_list")
                    .remove("state.phone5.previous_add_value_list")
                    .remove("state.phone5.previous_param_list")
                    .remove("state.phone5.previous_filter_list")
                    .remove("state.phone5.previous_prev_filter_list")
                    .remove("state.phone5.previous_fragment_in_search_list")
                    .remove("state.phone5.previous_queue_modified_list")
            } else {
                editor.putIterable("state.phone5.previous_item_list", map { it?.item })
                editor.putIterable("state.phone5.previous_title_list", map { it?.title })
                editor.putIterable("state.phone5.previous_path_list", map { it?.path })
                editor.putIterable("state.phone5.previous_add_value_list", map { it?.addValue })
                editor.putIterable("state.phone5.previous_param_list", map { it?.param })
                editor.putIterable("state.phone5.previous_filter_list", map { it?.filter })
                editor.putIterable("state.phone5.previous_prev_filter_list", map { it?.previousFilter })
                editor.putIterable("state.phone5.previous_fragment_in_search_list", map { it?.previousFragmentInSearch })
                editor.putIterable("state.phone5.previous_queue_modified_list", map { it?.queueModified })
                AppLogger.debug("#SaveState savePreferences($size), stack = $this")
            }
        }

        fun loadFromPreferences(pref : SharedPreferences) {
            // An entry that cannot be parsed falls back to ItemType.TRACKS, and missing
            // extra-field entries fall back to 0.
            val itemList = pref.getArrayList("state.phone5.previous_item_list", null) { it?.toIntOrNull() ?: ItemType.TRACKS }
            // A missing item list gives size 0, so nothing is loaded.
            val size = itemList?.size ?: 0
            if (size > 0) {
                val titleList = pref.getArrayList("state.phone5.previous_title_list", null) { it }
                val pathList = pref.getArrayList("state.phone5.previous_path_list", null) { it }
                val addValueList = pref.getArrayList("state.phone5.previous_add_value_list", null) { it?.toIntOrNull() ?: 0 }
                val paramList = pref.getArrayList("state.phone5.previous_param_list", null) { it }
                val filterList = pref.getArrayList("state.phone5.previous_filter_list", null) { it }
                val previousFilterList = pref.getArrayList("state.phone5.previous_prev_filter_list", null) { it }
                val previousFragmentInSearchList = pref.getArrayList("state.phone5.previous_fragment_in_search_list", null) { it }
                val previousQueueModList = pref.getArrayList("state.phone5.previous_queue_modified_list", null) { it?.toIntOrNull() ?: 0 }
                // Every field list must exist and match the item list's size; if any differs, for
                // example 3 items but 2 titles, the whole stack is dropped instead of partly
                // loaded.
                if (titleList != null && size == titleList.size &&
                    pathList != null && size == pathList.size &&
                        addValueList != null && size == addValueList.size &&
                        paramList != null && size == paramList.size &&
                        filterList != null && size == filterList.size &&
                        previousFilterList != null && size == previousFilterList.size &&
                        previousFragmentInSearchList != null && size == previousFragmentInSearchList.size &&
                        previousQueueModList != null && size == previousQueueModList.size) {
                    // Pushes onto whatever the stack already holds, so it is meant to be called
                    // once, on a fresh stack.
                    for (i in 0 until size) {
                        push(PreviousData(
                            itemList!![i],
                            titleList.getOrNull(i),
                            pathList[i],
                            addValueList[i],
                            paramList[i],
                            filterList[i],
                            previousFilterList[i],
                            previousFragmentInSearchList[i],
                            previousQueueModList[i]
                        ))
                    }
                }
            }
            AppLogger.debug("#SaveState readPreferences($size), stack = $this")
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Always written, even when empty, so the reader's createTypedArray stays in sync
            val newArrayOfNulls = arrayOfNulls<PreviousData>(size)
            for (i in newArrayOfNulls.indices) {
                newArrayOfNulls[i] = null
            }
            for (i in 0 until size) {
                newArrayOfNulls[i] = get(i)
            }
            dest.writeTypedArray(newArrayOfNulls, 0)
        }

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
     * Parcelable factory that rebuilds a LocalState through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<LocalState> {
        override fun createFromParcel(parcel: Parcel): LocalState {
            return LocalState(parcel)
        }

        override fun newArray(size: Int): Array<LocalState?> {
            return arrayOfNulls(size)
        }
    }
}
