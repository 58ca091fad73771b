/*
 * Keeps the state of one track list: its search filter, scroll positions and whether its queue was
 * edited, which is when queueModified is non-zero. The state also decides where playback reads
 * tracks from. While queueModified is 0, tracks come from the subclass's source through
 * loadAudioObservable and audioListQueue; once it is non-zero, they come from the saved queue in
 * audioListQueueSync. saveQueue and clearQueue change queueModified, notify PlayingService and
 * post a shuffle event on EventBus, while saveState writes the plugin id and the subclass extras
 * to App.preferences. The state also travels in a Parcel, and the fields are read back in the
 * order writeToParcel writes them.
 */
package io.landaria.player.Datas.states

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.TracksActionModeController
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.plugin.VkPlugin
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList

/**
 * T is the list type the subclass returns; equals and hashCode cover the filter fields and
 * queueModified but not the scroll lists.
 */
abstract class AbsState<T: AbsAudios<*>> : BaseState, Parcelable, Cloneable {
    var filter: String? = null
    var previousFragmentInSearch: String? = null
    var previousFilter: String? = null
    /**
     * The constructor replaces these empty lists with the ones passed in.
     */
    var scrollPositionList = arrayListOf<Int>()
    var scrollPaddingTopList = arrayListOf<Int>()
    /**
     * 0 means the source list plays and any other value means a saved queue does; saveQueue stores
     * 2 unless told otherwise.
     */
    var queueModified = 0

    constructor(itemId: Int, pluginId: String, title: String?,
                filter: String?,
                previousFragmentInSearch: String?,
                previousFilter: String?,
                mScrollPositionList: ArrayList<Int>,
                mScrollPaddingTopList: ArrayList<Int>,
                queueModified: Int) : super(itemId, title, pluginId) {
        this.filter = filter
        this.previousFragmentInSearch = previousFragmentInSearch
        this.previousFilter = previousFilter
        this.scrollPositionList = mScrollPositionList
        this.scrollPaddingTopList = mScrollPaddingTopList
        this.queueModified = queueModified
    }

    /**
     * Reads in the order writeToParcel writes: itemId, pluginId, title, the three filter strings,
     * the two scroll lists, then queueModified. A null pluginId makes the !! throw.
     */
    protected constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readSerializable() as ArrayList<Int>,
            parcel.readSerializable() as ArrayList<Int>,
            parcel.readInt())

    open val isSearchable: Boolean
        get() = false

    /**
     * True for a state whose list is one playlist, whose tracks can be removed one by one.
     */
    open fun isPlaylist() = false

    /**
     * Id of the playlist the list shows; 0 for other lists.
     */
    open val playlistId: Int
        get() = 0

    /**
     * A playlist or an edited queue can be reordered by dragging.
     */
    val isDragSortable: Boolean
        get() = isQueueModified || isPlaylist()

    /**
     * Rows of a streamed list show the bitrate, estimated from the stream size while unknown, in
     * place of the additional field.
     */
    val showInfo: Boolean
        get() = pluginId != LocalPlugin.packageName

    val isQueueUnmodified: Boolean
        get() = queueModified == 0

    open val isDefaultState: Boolean
        get() = isQueueUnmodified

    open fun isDefault() = isQueueUnmodified

    protected abstract val defaultTitle: String?

    val audioObservable: Observable<ItemProvider<*>>
        get() =  if (isQueueUnmodified) loadAudioObservable()
                    else Observable.fromCallable<ItemProvider<*>> { audioListQueueSync }


    /**
     * Makes the same choice as audioObservable but synchronously: audioListQueue while unmodified,
     * audioListQueueSync otherwise.
     */
    val audioListForPlayback: T
        get() {
            return if (isQueueUnmodified) {
                audioListQueue
            } else {
                audioListQueueSync
            }
        }

    protected abstract val audioListQueue: T

    abstract val audioListQueueSync: T

    open val previousState: AbsState<*>?
        get() = null


    abstract fun getAudioListSource(): T

    /**
     * A non-empty list to play (the saved queue of a modified state, else the source) is emitted
     * with shuffle true. An empty one resets queueModified to 0 as a side effect, then reloads from
     * the source with shuffle false.
     */
    val stateObservable: Observable<QueueInfo>
        get() = Observable.fromCallable { audioListForPlayback }
                .flatMap { audios ->
                    if (audios.size() != 0) {
                        // For example, a modified state holding 5 saved tracks emits a QueueInfo
                        // with shuffle true and never reads the source.
                        Observable.just(StateFactory.createState(audios, true))
                    } else {
                        // queueModified is cleared first so that audioObservable, which checks
                        // isQueueUnmodified when it is read, takes the source branch.
                        queueModified = 0
                        audioObservable.map { result -> StateFactory.createState(result.createItem(), false) }
                    }
                }

    open val isEmptyAllowed: Boolean
        get() = false

    open val isRemovable: Boolean
        get() = true

    protected abstract fun isAudiosSavable(audios: AbsAudios<*>): Boolean

    /**
     * Passing null keeps queueModified as it is and skips the PlayingService notice, but the
     * shuffle event is still posted. isAudiosSavable runs before queueModified changes, and its
     * result is what is returned.
     */
    fun saveQueue(audios: AbsAudios<*>, queueModified: Int? = 2): Boolean {
        AppLogger.debug("#QueueShuffle saveQueue: queueModified = $queueModified, audios.size = ${audios.size()}")
        val result = isAudiosSavable(audios)

        queueModified?.let {
            this.queueModified = queueModified
            PlayingService.notifyQueueChanged(false)
        }


        EventBus.getDefault().post(BundleBuilder("io.stelio.player.action.service-should-notify-shuffle"))
        return result
    }

    protected abstract fun saveExtras(editor: SharedPreferences.Editor)

    open fun reset() {

    }

    /**
     * Uses one editor, so the plugin id and the subclass extras are written by a single apply
     * call.
     */
    fun saveState(savePluginId: Boolean) {
        AppLogger.debug("#QueueShuffle saveState state = $this")

        val editor = App.preferences.edit()
        if (savePluginId) {
            putPluginId(pluginId, editor)
        }
        saveExtras(editor)
        editor.apply()
    }

    /**
     * clearAudios always runs; with changeQueueModified false, queueModified and the
     * PlayingService notice are left alone, but the shuffle event is still posted.
     */
    fun clearQueue(changeQueueModified: Boolean) {
        AppLogger.debug("#QueueShuffle clearQueue: changeQueueModified = $changeQueueModified")
        clearAudios()
        if (changeQueueModified) {
            queueModified = 0
            PlayingService.notifyQueueChanged(false)
        }
        EventBus.getDefault().post(BundleBuilder("io.stelio.player.action.service-should-notify-shuffle"))
    }


    protected abstract fun clearAudios()

    protected abstract fun getDefaultTitleResId(): Int

    val isQueueModified: Boolean
        get() = queueModified != 0

    abstract val identifier: String?

    val titleResId: Int
        get() {
            // A modified queue gets the same fixed title resource whatever the subclass is.
            return if (isQueueUnmodified) getDefaultTitleResId() else 2130771974
        }

    val titleFull: String?
        get() {
            // A modified queue ignores both the filter and the default title.
            if (queueModified != 0) {
                return ResourceUtils.getStringById(2131231330)
            }
            val defaultTitle = defaultTitle

            // For example, defaultTitle "Songs" with filter "rock" gives "Songs: rock"; a blank
            // filter or an empty title returns defaultTitle alone.
            return if (defaultTitle.orEmpty().isNotEmpty() && !filter.isNullOrBlank()) {
                defaultTitle + ": " + filter
            } else defaultTitle
        }

    /**
     * A modified queue counts as ready because it plays the saved queue and does not wait on the
     * source.
     */
    val isSourceReadyOrModified: Boolean
        get() = if (isQueueUnmodified) {
            isSourceReady
        } else true

    protected abstract val isSourceReady: Boolean

    override fun toString(): String {
        return ("AbsState(filter=" + filter + ", previousFragmentInSearch=" + previousFragmentInSearch
                + ", previousFilter=" + previousFilter + ", queueModified=" + queueModified + ") " + super.toString())
    }

    protected abstract fun loadAudioObservable(): Observable<ItemProvider<*>>

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(itemId)
        dest.writeString(pluginId)
        dest.writeString(title)
        dest.writeString(filter)
        dest.writeString(previousFragmentInSearch)
        dest.writeString(previousFilter)
        dest.writeSerializable(scrollPositionList)
        dest.writeSerializable(scrollPaddingTopList)
        dest.writeInt(queueModified)
    }

    abstract fun createActionController(fragment: AbsTracksFragment<*,*>): TracksActionModeController

    /**
     * Requires the same concrete class, and the scroll lists are left out, so two states that
     * differ only in scroll position are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as AbsState<*>

        if (filter != other.filter) return false
        if (previousFragmentInSearch != other.previousFragmentInSearch) return false
        if (previousFilter != other.previousFilter) return false
        return queueModified == other.queueModified
    }

    override fun hashCode(): Int {
        // Starts from BaseState.hashCode and adds the same fields that equals compares.
        var result = super.hashCode()
        result = 31 * result + (filter?.hashCode() ?: 0)
        result = 31 * result + (previousFragmentInSearch?.hashCode() ?: 0)
        result = 31 * result + (previousFilter?.hashCode() ?: 0)
        result = 31 * result + queueModified.hashCode()
        return result
    }


    /**
     * Object.clone copies fields shallowly, so the clone shares scrollPositionList and
     * scrollPaddingTopList with this state.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): AbsState<*> {
        return super.clone() as AbsState<*>
    }

    companion object {

        /**
         * saveState and savePluginId both write this key, so the last call wins.
         */
        val preferenceKey: String = "state.plugin_id"

        fun savePluginId(lastSection: String) {
            val editor = App.preferences.edit()
            putPluginId(lastSection, editor)
            editor.apply()
        }

        fun putPluginId(lastPluginId: String, editor: SharedPreferences.Editor) {
            editor.putString(preferenceKey, lastPluginId)
        }

        /**
         * Falls back to LocalPlugin.packageName when nothing is stored, or when VK is stored but the
         * account is not authorized.
         */
        fun loadPluginId(): String {
            // If the stored id is VkPlugin.pluginId and the VkAccount is not authorized,
            // LocalPlugin.packageName is returned; any other stored id is returned unchanged.
            return App.preferences.getString(preferenceKey, LocalPlugin.packageName)!!.run {
                if (this == VkPlugin.pluginId && !VkAccount.load().isAuthorized)
                    return LocalPlugin.packageName
                this
            }
        }
    }
}
