/*
 * Keeps an audio list adapter's item data and multi-selection state in one place for subclasses
 * that bind rows. The provider is asked for a fresh item list at construction and again in
 * setAudioHolder. That list's state decides drag sorting, extra row padding, and whether an item
 * counts as playing when compared with PlayingService. Selection lives in selectedFlags, which is
 * null outside selection mode: startSelection creates it and selects the first row,
 * toggleSelection flips one row and restyles it, and clearSelection drops it. Most state changes
 * end in notifyDataSetChanged so visible rows are rebound.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils

abstract class AudioSelectionAdapter(list: ItemProvider<*>,
                                     context: Context,
                                     actionController: ContextMenuController,
                                     listView: AbsListView?,
                                     enableTopView: Boolean = false
) : AbsAudiosAdapter<AbsAudiosAdapter.ViewHolder>(
    context, actionController, listView, enableTopView) {
    /**
     * Source of item lists; createItem is called on it again whenever a fresh list or its state is
     * needed.
     */
    var audioHolder: ItemProvider<*> = list
        private set
    var audioList: AbsAudios<*>
        private set
    /**
     * Changing this redraws every row, because applyItemState reads it on each bind.
     */
    var isHighlighted = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * When set, only the row whose index equals PlayingService.indexTrack can be reported as
     * playing.
     */
    var isPlayingOnly = false

    var selectedCount = 0
        private set

    /**
     * Null means selection mode is off; otherwise it holds one flag per row of audioList as it was
     * when startSelection ran.
     */
    var selectedFlags: BooleanArray? = null
        private set

    private var useExtraPadding = false
    private var leftPadding = 0
    private var leftMargin = 0
    private var firstPadding = 0
    private var secondPadding = 0

    init {
        // Extra padding is decided once, from the provider's initial state, so a later
        // setAudioHolder does not change it.
        useExtraPadding = audioHolder.createItem().state.isDefaultState
        if (useExtraPadding) {
            // paddings and margin taken from theme attributes
            leftPadding = ResourceUtils.resolveDimenPixelSize(2130772829, context)
            leftMargin = ResourceUtils.resolveDimenPixelSize(2130772844, context)
            firstPadding = ResourceUtils.resolveDimenPixelSize(2130772830, context)
            secondPadding = ResourceUtils.resolveDimenPixelSize(2130772831, context)
        }
        audioList = audioHolder.createItem()
    }

    /**
     * Replaces the provider and the controller together and takes a fresh list from the new
     * provider; selectedFlags and selectedCount are left as they are.
     */
    open fun setAudioHolder(holder: ItemProvider<*>,
                            singleActionController: ContextMenuController) {
        actionController = singleActionController
        audioHolder = holder
        audioList = holder.createItem()
        notifyDataSetChanged()
    }

    /**
     * A row counts as playing when its list state equals the service's current state and its item
     * equals the service's item at indexTrack. For example, with isPlayingOnly set, row 3 returns
     * false while indexTrack is 5, even if the items are equal.
     */
    fun isAudioCurrentlyPlaying(localAudio: AbsAudio, position: Int): Boolean {
        val currentPosition = PlayingService.indexTrack
        if (isPlayingOnly && currentPosition != position) return false
        return (audioList.state == PlayingService.currentState
                && localAudio == PlayingService.audios.getItem(currentPosition))
    }

    override fun isAudioAvailable(audio: AbsAudio, isCurrentlyPlaying: Boolean): Boolean =
        AbsAudio.isAvailableFor(audio, isCurrentlyPlaying, audioHolder.createItem().state)

    override fun createViewHolder(position: Int, parent: ViewGroup): ViewHolder {
        // The wrapper layout is used only when extra padding is on and the theme attribute
        // resolves to a non-zero resource id; otherwise cells go straight into the parent.
        val extraView = when {
            useExtraPadding -> {
                val extraId = ResourceUtils.resolveAttributeResourceId(2130772839, context)
                when (extraId) {
                    0 -> null
                    else -> inflateView(extraId, parent)
                }
            }
            else -> null
        }
        // With a wrapper, the cell is inflated into the wrapper's R.id.parent group and added
        // there, and the wrapper becomes the holder's root view.
        val extraPlace = if (extraView != null) extraView.findViewById<View>(R.id.parent) as ViewGroup else parent
        val cell = inflateView(ResourceUtils.resolveAttributeResourceId(2130772412, context), extraPlace)
        if (extraView != null) {
            extraPlace.addView(cell)
        }

        val result = ViewHolder(
            extraView ?: cell,
            audioList.state.isDragSortable, cell)
        // Each offset is applied only when its resolved size is non-zero, so unset attributes
        // leave the views untouched.
        if (useExtraPadding) {
            if (leftPadding != 0) {
                ViewUtils.addPadding(result.imageIcon, leftPadding, 0, 0, 0)
            }
            if (leftMargin != 0) {
                ViewUtils.setMargins(result.imageIcon, leftMargin, 0, 0, 0)
            }
            if (firstPadding != 0) {
                ViewUtils.addPadding(result.cachedView, 0, 0, firstPadding, 0)
            }
            if (secondPadding != 0) {
                ViewUtils.addPadding(result.coverView, 0, 0, secondPadding, 0)
            }
        }
        setupImageHierarchy(result)
        return result
    }

    /**
     * Only drag-sortable rows are styled: highlighted rows keep full opacity and their position,
     * while the others shift left by 2 dp and fade to 60 percent opacity.
     */
    protected fun applyItemState(view: View?, enableDragAnDrop: Boolean) {
        if (enableDragAnDrop && view != null) {
            if (isHighlighted) {
                view.translationX = 0.0f
                view.alpha = 1.0f
            } else {
                view.translationX = -ResourceUtils.dpToPxInt(2).toFloat()
                view.alpha = 0.6f
            }
        }
    }

    protected fun bindHolder(holder: ViewHolder, i: Int, localAudio: AbsAudio) {
        // in selection mode the cover view must not consume clicks
        if (holder.coverView != null && selectedFlags != null) {
            holder.coverView.isClickable = false
        }

        bindAudio(holder, localAudio, isAudioCurrentlyPlaying(localAudio, i), i,
            ResourceUtils.resolveDimenPixelSize(2130772440, context))
    }

    fun clearSelection() {
        selectedFlags = null
        selectedCount = 0
        notifyDataSetChanged()
    }

    override fun selectItem(i: Int, view: View) {
        super.selectItem(i, view)
        val root = view.parent as View
        root.isActivated = true
    }

    /**
     * Needs selectedFlags to be non-null, so startSelection must run first; selectedCount moves by
     * one per call to track how many rows are selected.
     */
    fun toggleSelection(i: Int, root: View) {
        selectedFlags!![i] = !selectedFlags!![i]
        val cover = root.findViewById<View>(R.id.ll_data_cell)
        if (selectedFlags!![i]) {
            selectedCount++
            cover.setBackgroundResource(selectorRes)
            cover.isActivated = true
            if (isTintSelection) {
                val listItemSelection = cover.findViewById<View>(R.id.listItemSelection)
                if (listItemSelection != null) {
                    val background = listItemSelection.background?.mutate()
                    background?.clearColorFilter()
                }
            }
        } else {
            // A deselected playing row gets the item background, tinted when configured, and stays
            // activated so it still shows as playing.
            selectedCount--
            if (isPlayable(i)) {
                // special treating for playing items
                val backgroundDrawable = resources2.getDrawable(itemBackgroundResId)
                if (isTintBackground) {
                    backgroundDrawable.setColorFilter(AbsMainActivity.colorFilter)
                }
                cover.setBackgroundDrawable(backgroundDrawable)
                cover.isActivated = true
            } else {
                if (isTintSelection) {
                    val listItemSelection = cover.findViewById<View>(R.id.listItemSelection)
                    listItemSelection?.background?.mutate()?.setColorFilter(AbsMainActivity.colorFilter)
                }
                cover.setBackgroundResource(normalBackgroundResId)
                cover.isActivated = false
            }
        }
    }

    fun startSelection(i: Int, root: View) {
        // by default all items not selected
        selectedFlags = BooleanArray(audioList.size()) { false }
        // but current item must be chosen
        toggleSelection(i, root)
        // Pins the count to one whatever it held before, so only the row just toggled is counted.
        selectedCount = 1
        // redrawing
        notifyDataSetChanged()
    }

    /**
     * A top empty view is also shown for selected rows; indexes past the flags array, or no flags
     * at all, count as not selected.
     */
    override fun createTopEmptyView(i: Int): Boolean {
        if (super.createTopEmptyView(i)) return true
        return selectedFlags?.run {
            size >= i + 1 && get(i)
        } ?: false
    }

    fun getLocalAudio(position: Int): AbsAudio? = audioList.getItemOrNull(position)

    /**
     * Indexes at or beyond the list size return false before getItem is reached.
     */
    fun isPlayable(position: Int): Boolean =
        audioList.size() > position && isAudioCurrentlyPlaying(
            audioList.getItem(position),
            position
        )

    override val dataCount: Int
        get() = audioList.size()

    open fun getAudio(position: Int): AbsAudio = audioList.getItem(position)
}
