/*
 * Shows a dialog where the user picks a sleep limit in minutes, in tracks or both, and then starts
 * or cancels it. The minute limit runs as a SleepTimer kept in the companion object, so it
 * outlives the dialog, and when it finishes it posts a sleep action on the EventBus. The track
 * limit is stored in PlayingService.sleepTarget and compared with PlayingService.sleepProgress.
 * onViewCreated finds the views, fills the labels and calls toggleTimer, which reattaches ticks
 * from a running timer and locks the controls. Each tick then redraws the status text and moves
 * the seek bars to the time and tracks left.
 */
package io.landaria.player.Dialogs

import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Fragments.equalizer.AbsEqFragment
import io.landaria.player.Helpers.SeekBarTouchBlocker
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import org.greenrobot.eventbus.EventBus

/**
 * The dialog is its own click listener, so the single sleep button toggles between starting and
 * cancelling a limit.
 */
class SleepDialog : BaseColoredDialog(), View.OnClickListener {
    override val layoutId: Int
        get() = R.layout.seek_min

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_width)

    private lateinit var btnEnable: Button
    /**
     * Both theme flags are read in onViewCreated: useEqTint decides whether the seek bars follow
     * color filter changes, and useEqTintTrack is passed on to
     * AbsEqFragment.setSeekBarColorFilter.
     */
    private var useEqTintTrack = false
    private var useEqTint = false

    private lateinit var seekTrack: SeekBar
    private lateinit var seekMin: SeekBar

    private lateinit var textSeekMin: TextView
    private lateinit var textSeekTrack: TextView
    private lateinit var textTitleMin: TextView
    private lateinit var textTitleTrack: TextView
    private lateinit var textMinMax: TextView
    private lateinit var textTrackMax: TextView
    private lateinit var textTimerState: TextView

    /**
     * Brings the dialog in line with any limit already running: with no timer and no track target
     * the button offers to start, otherwise the controls are locked and the button offers to
     * cancel.
     */
    fun toggleTimer() {
        // A sleep target of 519815 means that no track limit is set
        if (timer == null && PlayingService.sleepTarget == 519815) {
            textTimerState.text = getString(R.string.timer_not_set)
            applyEnabledState(true)
        } else {
            // Ticks are forwarded to this dialog, and the state text is first drawn from the
            // timer's last stored remainingMs.
            timer?.tickListener = this::onTickTimer
            updateTimerState()
            applyEnabledState(false)
        }
    }

    /**
     * Counts down the minute limit; remainingMs keeps the last tick, so a newly opened dialog can
     * draw the time left before the next tick arrives.
     */
    class SleepTimer(duration: Long, interval: Long) : CountDownTimer(duration, interval) {
        var tickListener: ((Long) -> Unit)? = null
        var remainingMs: Long = 0
            private set

        override fun onFinish() {
            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.sleep"))
            // Clears the shared reference so that toggleTimer and onClick see no running timer
            // afterwards.
            timer = null
        }

        override fun onTick(ms: Long) {
            tickListener?.invoke(ms)
            remainingMs = ms
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)

        // While the button is activated (a limit is running), applyEnabledState has cleared its
        // filter, so theme changes only tint the idle button.
        if (coloredTheme && !btnEnable.isActivated) {
            btnEnable.background.colorFilter = colorFilter
        }
        if (!useEqTint) return
        AbsEqFragment.setSeekBarColorFilter(seekMin, colorFilter, useEqTintTrack)
        AbsEqFragment.setSeekBarColorFilter(seekTrack, colorFilter, useEqTintTrack)
    }

    /**
     * Shared by both bars; the bar id picks which number and plural label to update, e.g. progress
     * 1 on seekMin takes the singular form of n_min.
     */
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            when (seekBar.id) {
                R.id.seekTrack -> {
                    textSeekTrack.text = progress.toString()
                    textTitleTrack.text = ResourceUtils.getQuantityString(R.plurals.n_track, progress)
                }
                R.id.seekMin -> {
                    textSeekMin.text = progress.toString()
                    textTitleMin.text = ResourceUtils.getQuantityString(R.plurals.n_min, progress)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        useEqTint = ResourceUtils.resolveBooleanAttr(R.attr.useEqTint, activity!!)
        useEqTintTrack = ResourceUtils.resolveBooleanAttr(R.attr.useEqTintTrack, activity!!)

        btnEnable = view.findViewById(R.id.buttonSleep)
        btnEnable.setOnClickListener(this)

        textSeekTrack = view.findViewById(R.id.textSeekTrack)
        textSeekMin = view.findViewById(R.id.textSeekMin)

        textTitleMin = view.findViewById(R.id.textTitleMin)
        textTitleTrack = view.findViewById(R.id.textTitleTrack)
        textTimerState = view.findViewById(R.id.textTimerState)

        textMinMax = view.findViewById(R.id.textMinMax)
        textTrackMax = view.findViewById(R.id.textTrackMax)

        seekTrack = view.findViewById<SeekBar>(R.id.seekTrack).apply {
            setOnSeekBarChangeListener(seekListener)
            // Track limit ranges from 0 to 40.
            max = 40
            setOnTouchListener(SeekBarTouchBlocker())
        }

        seekMin = view.findViewById<SeekBar>(R.id.seekMin).apply {
            setOnSeekBarChangeListener(seekListener)
            // Minute limit ranges from 0 to 120, so up to two hours.
            max = 120
            setOnTouchListener(SeekBarTouchBlocker())
        }

        // A progress left at 0 fires no change callback, so the labels are filled here first.
        seekListener.onProgressChanged(seekMin, seekMin.progress, false)
        seekListener.onProgressChanged(seekTrack, seekTrack.progress, false)
        // Called last because it may overwrite the bars' progress with the time and tracks left.
        toggleTimer()
    }

    /**
     * The default ms is the timer's last stored tick, or 0 when no timer exists, which leads to
     * the tracks-only or not-set branch.
     */
    fun updateTimerState(ms: Long = timer?.remainingMs ?: 0L) {
        val sleepTarget = PlayingService.sleepTarget
        val sleepProgress = PlayingService.sleepProgress
        if (ms != 0L && sleepTarget != 519815) {
            // Tracks left is the target minus the tracks the service has counted, e.g. a target of
            // 5 after 2 tracks gives 3.
            val leftGoal = sleepTarget - sleepProgress
            // Minutes are rounded up so a partial minute still counts: 90000 ms gives 1, shown as
            // 2. A result of exactly 60 is kept, so 3600000 ms shows 60, not 61.
            val leftTime = ms.toInt().div(60000).let { if (it != 60) it + 1 else it }

            textTimerState.text = getString(R.string.timer_active) + " " +
                ResourceUtils.getQuantityString(R.plurals.tracks_left, leftGoal) +
                " " + getString(R.string.timer_or) +
                " " + ResourceUtils.getQuantityString(R.plurals.minutes_left, leftTime)

            // Setting progress also fires seekListener, which refreshes the number labels.
            seekMin.progress = leftTime
            seekTrack.progress = leftGoal
        } else if (ms != 0L) {
            val leftTime = ms.toInt().div(60000).let { if (it != 60) it + 1 else it }
            textTimerState.text = getString(R.string.timer_active) + " " +
                ResourceUtils.getQuantityString(R.plurals.minutes_left, leftTime)
            seekMin.progress = leftTime
        } else if (sleepTarget != 519815) {
            val leftGoal = sleepTarget - sleepProgress

            textTimerState.text = getString(R.string.timer_active) + " " +
                ResourceUtils.getQuantityString(R.plurals.tracks_left, leftGoal)
            seekTrack.progress = leftGoal
        } else {
            textTimerState.text = getString(R.string.timer_not_set)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer keeps running after the view is gone; detaching the listener stops ticks from
        // touching destroyed views until toggleTimer reattaches it.
        timer?.tickListener = null
    }

    override fun onClick(v: View) {
        val sleepTarget = PlayingService.sleepTarget
        // Same test as in toggleTimer: with nothing running the click starts a limit, otherwise it
        // cancels both limits.
        if (timer == null && sleepTarget == 519815) {
            val minutes = seekMin.progress
            val tracks = seekTrack.progress
            // Both bars at 0 means no limit was chosen, so the click does nothing and the button
            // stays in its start state.
            if (minutes == 0 && tracks == 0) return

            startSleepTimer(minutes, tracks)
            applyEnabledState(false)
        } else {
            // Resetting the target ends the track limit; the timer is cancelled below, so onFinish
            // never posts the sleep action.
            PlayingService.sleepTarget = 519815
            applyEnabledState(true)

            textTimerState.text = getString(R.string.timer_not_set)

            timer?.apply {
                cancel()
                timer = null
            }
        }
    }

    fun onTickTimer(millisUntilFinished: Long) {
        updateTimerState(millisUntilFinished)
    }

    /**
     * A limit given as 0 is skipped: 5 minutes and 0 tracks starts a 300000 ms timer that ticks
     * every second and leaves the track target unset.
     */
    private fun startSleepTimer(minutes: Int, tracks: Int) {
        if (minutes != 0) {
            timer = SleepTimer(minutes * 60 * 1000L, 1000).apply {
                tickListener = this@SleepDialog::onTickTimer
                start()
            }
        }
        if (tracks != 0) {
            PlayingService.sleepTarget = tracks
        }

        // Draws the status at once instead of waiting for the first tick; with 0 minutes this
        // passes 0, so only the track branch can apply.
        updateTimerState(minutes * 60 * 1000L)
    }

    /**
     * true means idle: the button reads sleep and the bars are enabled and opaque. false means a
     * limit is running: the button reads cancel, and the bars are disabled and faded to 0.55 with
     * subhead text color.
     */
    private fun applyEnabledState(state: Boolean) {
        btnEnable.isActivated = !state
        // In colored themes the idle button takes the app's shared color filter, while the running
        // one shows its plain background.
        if (coloredTheme) {
            btnEnable.background.colorFilter = if (state)
                AbsMainActivity.colorFilter
            else
                null
        }

        val alpha: Float
        val colorStateList: ColorStateList
        if (state) {
            btnEnable.setText(R.string.sleep)
            colorStateList = ResourceUtils.resolveColorStateList(R.attr.colorButtonText, activity!!)
            alpha = 1F
        } else {
            btnEnable.setText(R.string.cancel)
            colorStateList = ResourceUtils.resolveColorStateList(R.attr.colorTextSubhead, activity!!)
            alpha = 0.55F
        }

        seekMin.alpha = alpha
        seekTrack.alpha = alpha

        textTitleTrack.setTextColor(colorStateList)
        textTitleMin.setTextColor(colorStateList)

        textSeekMin.setTextColor(colorStateList)
        textTrackMax.setTextColor(colorStateList)
        textSeekTrack.setTextColor(colorStateList)
        textMinMax.setTextColor(colorStateList)
        textTitleMin.setTextColor(colorStateList)

        seekTrack.isEnabled = state
        seekMin.isEnabled = state
    }

    companion object {
        /**
         * Kept at class level so a running countdown survives the dialog closing and is found
         * again when a new SleepDialog opens.
         */
        var timer: SleepTimer? = null
    }
}
