/*
 * Shows the player's current play queue as a drag-sort list inside a collapsible panel of the main
 * activity. The list adapter wraps PlayingService.audios: refreshAdapter creates it on first use
 * and re-binds it on later calls. It is refreshed from onResume and from the Observer update
 * callback, both through reload, which does nothing while the panel is collapsed. Drops and fling
 * removals change the queue through the activity's actionThatCanChangeQueue. While the panel is
 * expanded, a scroll listener reports whether the list sits at its top, which decides whether the
 * panel or the list receives vertical drags.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.TouchDelegate
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import com.mobeta.android.dslv.DragSortListView
import com.mobeta.android.dslv.DragSortController
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Adapters.SingleListAdapter
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.plugin.DataSource
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.vk.plugin.VkPlugin
import org.greenrobot.eventbus.EventBus
import java.util.Observable
import java.util.Observer

/**
 * Acts as a ColorFilterListener so the drag handles follow the activity's color filter, and as an
 * Observer so that any Observable it is registered with triggers a reload without scrolling.
 */
class QueueFragment : BaseFragment(), AbsMainActivity.ColorFilterListener, Observer {
    override val layoutId: Int
        get() = R.layout.fragment_queue

    /**
     * Stays null until the first refreshAdapter call, and becomes null again after
     * setScrollListenerEnabled(false), so the next refresh builds a new adapter.
     */
    private var adapter: SingleListAdapter? = null

    private lateinit var textSaveAsPlaylist: TextView
    private lateinit var listView: DragSortListView
    private var dragSortController: DragSortController? = null

    /**
     * Returns false when no main activity is attached, so reload treats a detached fragment like a
     * collapsed panel.
     */
    private fun isPanelExpanded(): Boolean {
        val activity = mainActivity
        return activity != null && activity.queuePanel.isExpanded
    }

    fun updateSaveButton() {
        val item = PlayingService.currentState
        val itemType = item.itemId

        val hasQueue = PlayingService.currentState.isQueueUnmodified
        var text: String?
        val enabled: Boolean

        // The label shows the queue's title and is disabled only while isQueueUnmodified holds and
        // the item is a LocalPlugin playlist or a VkPlugin item with type 26. For example, an
        // untouched local playlist titled "Road" shows "Road" and ignores taps, and in every other
        // case the label shows the save action.
        if (
            hasQueue
            && (item.pluginId == LocalPlugin.packageName && itemType == DataSource.ItemType.PLAYLIST
            || item.pluginId == VkPlugin.pluginId && itemType == 26)
        ) {
            text = PlayingService.currentState.title
            enabled = false
        } else {
            text = ResourceUtils.getStringById(R.string.save_queue_as_playlist_action_save)
            enabled = true
        }

        textSaveAsPlaylist.text = text

        // A null title hides the label entirely instead of leaving an empty row.
        textSaveAsPlaylist.visibility = if (text == null) View.GONE else View.VISIBLE
        textSaveAsPlaylist.isClickable = enabled
        textSaveAsPlaylist.isEnabled = enabled
    }

    /**
     * Unlike reload, this does not check the panel state. It jumps to the current track without
     * animation and refreshes the save label.
     */
    fun initListView() {
        AppLogger.warn("queue: initialize listview")
        refreshAdapter(true, smoothScroll = false, updateBottom = true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relies on the adapter already existing; the !! throws if no refresh has created it yet.
        PlaybackFragment.onActivityResult(
            adapter!!.actionController, requestCode, resultCode, data
        )
    }

    override fun onColorFilterChanged(newColor: ColorFilter?) {
        // applyDragColor restyles the controller itself; until initView creates the controller
        // there is nothing to recolor.
        if (dragSortController != null) AbsTracksFragment.applyDragColor(dragSortController!!)
    }

    fun reload(withScroll: Boolean, smoothScroll: Boolean, updateBottom: Boolean) {
        // A collapsed panel is not refreshed at all; onResume reloads it once the panel is shown again.
        if (!isPanelExpanded()) return

        refreshAdapter(withScroll, smoothScroll, updateBottom)

        // An empty queue makes the label INVISIBLE, which keeps its space. Empty text makes it
        // GONE, and anything else makes it VISIBLE, overriding what updateSaveButton set.
        textSaveAsPlaylist.visibility = if (PlayingService.audios.size() == 0) View.INVISIBLE
        else if (textSaveAsPlaylist.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)

        val gradientDrawable = GradientDrawable()
        val context = activity!!

        gradientDrawable.setColor(ResourceUtils.resolveColor(R.attr.background_main, context))
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        val radius = ResourceUtils.dpToPx(12f)
        // The four x/y pairs run top-left, top-right, bottom-right, bottom-left, so only the top
        // corners are rounded by 12dp.
        gradientDrawable.cornerRadii = floatArrayOf(
            radius, radius,
            radius, radius,
            0f, 0f,
            0f, 0f
        )
        view.findViewById<View>(R.id.wrapperQueue).setBackgroundDrawable(gradientDrawable)

        // Serves both as the top padding of the root view and as the height of the touch strip
        // below.
        val topOffset = mainActivity!!.translucentTopOffset + ResourceUtils.dpToPxInt(5)

        val saveTopFrame = view.findViewById<View>(R.id.saveTopFrame)

        view.setPadding(0, topOffset, 0, 0)

        val rect = Rect()
        // With an offset of 80px, a tap anywhere across the width with y under 80 is sent to
        // saveTopFrame.
        rect.set(0, 0, resources.displayMetrics.widthPixels, topOffset)

        //расширение TouchAera кнопки saveTopFrame на область statusbar
        view.touchDelegate = TouchDelegate(rect, saveTopFrame)

        listView = view.findViewById(android.R.id.list)

        textSaveAsPlaylist = view.findViewById(R.id.textSaveAsPlaylist)
        textSaveAsPlaylist.setOnClickListener { mainActivity?.saveQueueAsPlaylist() }

        saveTopFrame.setOnClickListener { mainActivity!!.queuePanel.collapse() }

        listView.setFastScrollEnabled(false)
        listView.isVerticalScrollBarEnabled = false

        // A playable row sends the play action. Any other row sets startedFromQueue and hands its
        // position to changeRefreshCount.
        listView.setOnItemClickListener { _, _, position, _ ->
            val activity = mainActivity
            if (adapter!!.isPlayable(position)) {
                activity!!.sendPlayAction()
            } else {
                PlayingService.startedFromQueue = true
                activity!!.changeRefreshCount(position)
            }
        }

        // Returning true consumes the long press, so no item click follows the selection.
        listView.setOnItemLongClickListener { _, view2, position, _ ->
            adapter!!.selectItem(position, view2.findViewById(R.id.imageDrag)); true
        }

        // Drops commit the move through the activity. The drag callback is left empty, so the
        // queue changes only once, on drop.
        dragSortController = AbsTracksFragment.createDragController(
            true, listView,
            adapter,
            object : DragSortListView.DragSortListener {
                override fun drop(from: Int, to: Int) {
                    adapter?.runWithImageLoading(listView) {
                        mainActivity?.actionThatCanChangeQueue { audios -> audios.moveItem(from, to, true) }
                    }
                }

                override fun drag(from: Int, to: Int) {}

                override fun remove(which: Int) {
                    mainActivity!!.actionThatCanChangeQueue { audios -> audios.removeAndUpdate(which) }
                }
            },
            R.id.imageDrag
        )!!

        // With fling removal, swiping a row off the list calls remove, which deletes the entry
        // through removeAndUpdate.
        dragSortController!!.setRemoveEnabled(true)
        dragSortController!!.setRemoveMode(DragSortController.FLING_REMOVE)

        // Applies the current filter once right away and then registers for later changes;
        // onDestroy unregisters.
        onColorFilterChanged(AbsMainActivity.colorFilter)
        mainActivity!!.setOnColorFilterListener(this)

        // consumes clicks so they do not reach the views under the queue
        view.setOnClickListener { }

        val saveAsPlaylistView = view.findViewById<TextView>(R.id.saveAsPlaylist)
        val queueIcon = resources.getDrawable(2131427432)
        // When accent_color does not resolve, the icon is left untinted.
        val iconTint = ResourceUtils.resolveColorOrNull(R.attr.accent_color, activity!!)
        iconTint?.let {
            queueIcon.setColorFilter(it, PorterDuff.Mode.SRC_ATOP)
        }
        saveAsPlaylistView.setCompoundDrawablesWithIntrinsicBounds(queueIcon, null, null, null)

        // Hands the header and the list to the status bar manager through NavBarHelper;
        // listOfNotNull drops any content that comes back null.
        absActivity?.statusBarManager?.addContents(
            listOfNotNull(
                NavBarHelper.createContent(view.findViewById(R.id.saveTopFrame), false, true, true, true),
                NavBarHelper.createContent(view.findViewById(android.R.id.list), true, true, true, true)
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check guards only on activity; the !! still assumes that this activity is a main
        // activity.
        if (activity != null) {
            mainActivity!!.removeColorFilterListener(this)
        }
    }

    /**
     * Disabling also detaches and drops the adapter. A collapsed panel therefore holds no adapter,
     * and the next refresh rebuilds it from scratch.
     */
    fun setScrollListenerEnabled(enabled: Boolean) {
        listView.setOnScrollListener(
            if (!enabled) null else object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
                override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                    var isTop = false
                    // Counts as top only at position 0 with no children or with the first child's
                    // top exactly 0. Scrolled by 3px, the top is -3, so the result is false.
                    if (listView.firstVisiblePosition == 0) {
                        if (listView.childCount == 0) {
                            isTop = true
                        } else {
                            val firstChild = listView.getChildAt(0)
                            isTop = firstChild.top == 0
                        }
                    }
                    updatePanelState(isTop)
                }
            }
        )
        if (!enabled && adapter != null) {
            AppLogger.warn("queue: destroyVk list view")
            adapter = null
            listView.adapter = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Scrolls straight to the current track and refreshes the save label; all of this is
        // skipped if the panel is collapsed.
        reload(true, false, true)

        val activity = mainActivity
        // Posted to the list so resetQueuePanel runs after the work already queued on the UI
        // thread.
        listView.post { activity!!.resetQueuePanel() }

        // The scroll listener is attached only while the panel is expanded.
        if (activity!!.queuePanel.isExpanded)
            setScrollListenerEnabled(true)
    }

    override fun update(o: Observable, arg: Any?) {
        // Keeps the current scroll position and leaves the save label untouched.
        reload(false, false, false)
        // The covers of the now-playing panel follow the queue too.
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.PlaylistChanged"))
    }

    private fun refreshAdapter(withScroll: Boolean, smoothScroll: Boolean, updateBottom: Boolean) {
        // Leaves early while isUnavailable holds, so neither the adapter nor the list is touched.
        if (isUnavailable) return

        if (adapter == null) {
            adapter = SingleListAdapter(
                PlayingService.audios,
                activity!!,
                PlayingService.audios.getActionController(this, false)!!
            )

            adapter!!.isHighlighted = true
            adapter!!.isPlayingOnly = true
            listView.adapter = adapter
        } else {
            // Reuses the existing adapter but re-binds it to the service's holder with a fresh
            // action controller.
            adapter!!.setAudioHolder(PlayingService.audios, PlayingService.audios.getActionController(this, false)!!)
        }


        if (withScroll) {
            if (smoothScroll)
                // Both branches target PlayingService.indexTrack, the track currently playing.
                AbsTracksFragment.smoothScrollToPositionCompat(listView, PlayingService.indexTrack)
            else
                AbsTracksFragment.scrollToPositionSafely(listView, PlayingService.indexTrack)
        }

        if (updateBottom) {
            updateSaveButton()
        }
    }

    // last reported top state, the panel is only updated when it changes
    private var lastTopState: Boolean? = null

    private fun updatePanelState(isTop: Boolean) {
        // Because the field starts as null, the first report is always applied.
        if (lastTopState == null || lastTopState != isTop) {
            lastTopState = isTop
            // At the top a drag moves the panel; below it the list scrolls.
            mainActivity?.queuePanel?.isTouchEnabled = isTop
        }
    }
}
