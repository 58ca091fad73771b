/*
 * Keeps the now-playing panel in step with the static state of PlayingService. updateTrack reads
 * the queue, index, play, shuffle and loop state and the duration, and runs on view creation, on
 * every onStart and on EventBus messages received between onStart and onStop. While the fragment
 * is resumed, a Handler repeats updateProgress every 500 ms, mapping the player position onto a
 * 0..2000 seek bar. Cover pages come from a copy of the queue; a user swipe writes the new index
 * into PlayingService and sends a load action. Page cover results colour the seek bar.
 */
package io.landaria.player.Fragments

import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.models.CachedBitmap
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Helpers.ActivityResultHandler
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.getArtistOrDefault
import io.landaria.player.Utils.getTitleOrDefault
import io.landaria.player.Views.LandariaWave
import io.landaria.player.Views.SeekableView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The now-playing panel of MainActivity: cover pager, title, waveform seek bar, times and the
 * transport, shuffle and loop buttons.
 */
class PlaybackFragment : BaseFragment(), SeekableView.SeekCallbacks {
    override val layoutId: Int
        get() = R.layout.fragment_playback

    private lateinit var pager: ViewPager
    private lateinit var titleText: TextView
    private lateinit var artistText: TextView
    private lateinit var currentTimeText: TextView
    private lateinit var totalTimeText: TextView
    private lateinit var seekBar: LandariaWave
    private lateinit var playButton: ImageView
    private lateinit var shuffleButton: ImageView
    private lateinit var loopButton: ImageView
    /**
     * Nullable because the layout may lack the ad container; the ad methods below then do nothing.
     */
    private var adContainer: ViewGroup? = null
    private val handler = Handler()
    /**
     * True while the user drags the seek bar, so that updateProgress does not overwrite the
     * dragged time.
     */
    private var seeking = false

    /**
     * Side of the cover pages in pixels, the pager's smaller side; 0 until laid out.
     */
    var coverSize = 0
        private set

    /**
     * Cover callbacks compare their page with this, so only the page on screen colours the seek
     * bar.
     */
    val coverPosition: Int
        get() = pager.currentItem

    /**
     * Decides whether the pager move in updateTrack is animated, and is passed to the seek bar
     * when a track is buffered.
     */
    val isCoverVisible: Boolean
        get() = isResumed && view?.isShown == true

    /**
     * Theme switches: a placeholder cover is tinted with the track colour, and the cover's
     * background is tinted with the cover colour.
     */
    val isCoverTinted: Boolean by lazy { ResourceUtils.resolveBooleanAttr(R.attr.tint_first_view, activity!!) }
    val isBackgroundTinted: Boolean by lazy { ResourceUtils.resolveBooleanAttr(R.attr.tint_background, activity!!) }

    /**
     * Posted in onResume and removed in onPause, so it reschedules itself every 500 ms only while
     * the fragment is resumed.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 500)
        }
    }

    /**
     * The queue the cover pages show, taken again when the queue changed (updateTrack).
     */
    private var pages: List<AbsAudio> = emptyList()

    /**
     * Set while the pages are rebuilt: the pager moving to a page of the new queue is no swipe.
     */
    private var isPaging = false

    private val adapter by lazy {
        object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getCount() = pages.size

            override fun getItem(position: Int): Fragment = AlbumCoverFragment.newInstance(pages[position], position)

            // Pages are rebuilt when the queue changes, so a page never shows another track.
            override fun getItemPosition(item: Any) = PagerAdapter.POSITION_NONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers with the activity; onDetach undoes this.
        mainActivity?.playbackFragment = this
    }

    override fun onDetach() {
        // Clears only its own registration, so a newer fragment that has already registered keeps
        // its place.
        if (mainActivity?.playbackFragment === this) mainActivity?.playbackFragment = null
        super.onDetach()
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        pager = view.findViewById(R.id.viewPager)
        titleText = view.findViewById(R.id.trackName)
        artistText = view.findViewById(R.id.textArtist)
        currentTimeText = view.findViewById(R.id.timeCurrent)
        totalTimeText = view.findViewById(R.id.timeTotal)
        seekBar = view.findViewById(R.id.seekBar)
        playButton = view.findViewById(R.id.imagePlay)
        shuffleButton = view.findViewById(R.id.imageShuffle)
        loopButton = view.findViewById(R.id.imageLoop)
        adContainer = view.findViewById(R.id.topAdmobContainer)

        // 2000 is the bar's full scale; updateProgress and onProgressChanged convert with the same
        // constant, so change all three together.
        seekBar.setMaxProgress(2000)
        seekBar.setSeekableViewCallbacks(this)
        // The waveform view follows the fragment's lifecycle through this observer.
        lifecycle.addObserver(seekBar.lifecycleObserver)

        val main = mainActivity
        playButton.setOnClickListener { main?.sendPlayAction() }
        view.findViewById<View>(R.id.imageNext).setOnClickListener { main?.sendPlayingServiceAction("io.landaria.player.action.next") }
        view.findViewById<View>(R.id.imagePrevious).setOnClickListener { main?.sendPlayingServiceAction("io.landaria.player.action.previous") }
        shuffleButton.setOnClickListener { main?.sendPlayingServiceAction("io.landaria.player.action.shuffle") }
        loopButton.setOnClickListener { main?.sendPlayingServiceAction("io.landaria.player.action.loop") }

        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // A selection equal to PlayingService.indexTrack is one that only follows the service,
            // such as setCurrentItem in updateTrack, and is ignored; isPaging masks selections
            // made while rebuilding.
            override fun onPageSelected(position: Int) {
                // A swipe to another cover plays that track.
                if (!isPaging && position != PlayingService.indexTrack) {
                    PlayingService.indexTrack = position
                    PlayingService.play = true
                    main?.sendPlayingServiceAction("io.landaria.player.action.load")
                }
            }
        })
        pager.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val size = Math.min(v.width, v.height)
            // Covers are square at the smaller pager side; a 1080 by 900 pager gives 900. A zero
            // size from an unlaid view is skipped, and the event is posted only when the size
            // changes.
            if (size != 0 && size != coverSize) {
                coverSize = size
                EventBus.getDefault().post(BundleBuilder("fixed_size_change"))
            }
        }
        // Fills the panel from the service state right away.
        updateTrack()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so messages sent while stopped are missed.
        EventBus.getDefault().register(this)
        // Those missed messages are why the panel is read again from the service on every start.
        updateTrack()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        handler.post(progressTask)
    }

    override fun onPause() {
        handler.removeCallbacks(progressTask)
        super.onPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(message: BundleBuilder) {
        // Messages are delivered on the main thread, so the views can be changed directly.
        when (message.message) {
            "io.landaria.player.action.TrackChanged" -> {
                updateTrack()
                seekBar.onTrackChanged()
            }
            "io.landaria.player.action.TrackBuffered" -> {
                // The total time is refreshed when buffering finishes as well as in updateTrack.
                totalTimeText.text = DeviceUtils.formatSeconds(PlayingService.player.duration)
                seekBar.onTrackBuffered(isCoverVisible)
            }
            "io.landaria.player.action.play" -> playButton.isSelected = PlayingService.isPlaying
            // Shuffle reorders the queue.
            "io.landaria.player.action.shuffle", "io.landaria.player.action.PlaylistChanged" -> updateTrack()
            "io.landaria.player.action.loop" -> setLoopImage(loopButton, PlayingService.loop, false, null)
        }
    }

    private fun updateTrack() {
        // List equality compares element by element, so pages are rebuilt only when the queue
        // content or order differs. The copy keeps later changes to the service list out of pages
        // until the next rebuild.
        if (pages != PlayingService.audios.items) {
            pages = ArrayList(PlayingService.audios.items)
            // isPaging brackets notifyDataSetChanged so that page selections the pager reports
            // while rebuilding are not taken for swipes; POSITION_NONE makes every page be created
            // again.
            isPaging = true
            adapter.notifyDataSetChanged()
            isPaging = false
        }
        val audio = PlayingService.currentAudio
        titleText.text = getTitleOrDefault(audio?.artistName)
        artistText.text = getArtistOrDefault(audio?.artist2)
        // Without a current track the pager stays where it is; the move is animated only while the
        // cover is on screen.
        if (audio != null && pager.currentItem != PlayingService.indexTrack) {
            pager.setCurrentItem(PlayingService.indexTrack, isCoverVisible)
        }
        playButton.isSelected = PlayingService.isPlaying
        setShuffleImage(shuffleButton, PlayingService.isShuffle, false, null)
        setLoopImage(loopButton, PlayingService.loop, false, null)
        totalTimeText.text = DeviceUtils.formatSeconds(PlayingService.player.duration)
        updateProgress()
    }

    private fun updateProgress() {
        if (seeking) return
        val duration = PlayingService.player.duration
        val position = PlayingService.player.position
        currentTimeText.text = DeviceUtils.formatSeconds(position)
        // Position 30 of duration 120 gives 2000*30/120 = 500, a quarter of the bar; a zero
        // duration shows 0 instead of dividing by zero.
        seekBar.setProgress(if (duration == 0) 0 else 2000 * position / duration)
    }

    override fun onStartTrackingTouch(seekableView: SeekableView) {
        seeking = true
    }

    override fun onProgressChanged(seekableView: SeekableView, progress: Int, fromUser: Boolean) {
        // The inverse of updateProgress: progress 500 of duration 120 shows 120*500/2000 = 30. The
        // player is not moved until the touch ends.
        if (fromUser) currentTimeText.text = DeviceUtils.formatSeconds(PlayingService.player.duration * progress / 2000)
    }

    override fun onStopTrackingTouch(seekableView: SeekableView) {
        // The bar's 0..2000 progress is handed to the player as it is. seeking is cleared only
        // afterwards, so the next tick shows the new position.
        PlayingService.player.setPositionWithFade(seekableView.progress)
        seeking = false
    }

    /**
     * The cover of page position was loaded; the current one colours the seek bar.
     */
    fun setCoverBitmap(position: Int, cover: CachedBitmap) {
        // cover.index serves as the colour both of the bar and of its multiply filter; covers of
        // other pages are ignored.
        if (position == coverPosition) seekBar.setColor(cover.index, ColorUtils.createMultiplyFilter(cover.index))
    }

    fun onCoverFailed(position: Int) {
        if (position == coverPosition) {
            // Without a cover, the colour comes from AbsMainActivity.getColorByIndex for this page
            // position.
            val color = AbsMainActivity.getColorByIndex(position)
            seekBar.setColor(color, ColorUtils.createMultiplyFilter(color))
        }
    }

    fun setPanelVisible(visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun getAdContainer(): ViewGroup? = adContainer

    fun setAdShown(shown: Boolean) {
        adContainer?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Moves the content of view below a translucent status bar.
         */
        @JvmStatic
        fun applyTopPadding(view: View) {
            // Adds to the current top padding, so each further call pushes the content down by the
            // status bar height again.
            view.setPadding(view.paddingLeft, view.paddingTop + AbsMainActivity.getStatusBarHeight(view.resources),
                    view.paddingRight, view.paddingBottom)
        }

        /**
         * Results of screens opened from a track menu of the queue go back to its controller.
         */
        @JvmStatic
        fun onActivityResult(controller: ContextMenuController?, requestCode: Int, resultCode: Int, data: Intent?) {
            (controller as? ActivityResultHandler)?.handleActivityResult(requestCode, resultCode, data)
        }

        /**
         * Icon of the loop mode (theme attrs loop_*); with tint the active modes take filter.
         */
        @JvmStatic
        fun setLoopImage(imageView: ImageView, loop: Loop, tint: Boolean, filter: ColorFilter?) {
            val attr = when (loop) {
                Loop.No -> R.attr.loop_none
                Loop.List -> R.attr.loop_track
                Loop.Track -> R.attr.loop_one
                Loop.NextStop -> R.attr.loop_list_stop
                Loop.NextList -> R.attr.loop_list
            }
            // The attribute resolves to the icon resource of the current theme.
            imageView.setImageResource(ResourceUtils.resolveAttributeResourceId(attr, imageView.context))
            // Every mode except No is marked activated, and only those modes take the filter when
            // tint is set; otherwise any filter is cleared.
            imageView.isActivated = loop != Loop.No
            imageView.colorFilter = if (tint && loop != Loop.No) filter else null
        }

        /**
         * The shuffle icon, dimmed while shuffle is off; with tint an active one takes filter.
         */
        @JvmStatic
        fun setShuffleImage(imageView: ImageView, shuffle: Boolean, tint: Boolean, filter: ColorFilter?) {
            imageView.setImageResource(R.drawable.ic_shuffle)
            imageView.isActivated = shuffle
            // Shuffle off is shown at 40% opacity.
            imageView.alpha = if (shuffle) 1f else 0.4f
            imageView.colorFilter = if (tint && shuffle) filter else null
        }
    }
}
