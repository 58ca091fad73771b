/*
 * Shows a full-screen, half-transparent overlay dialog of tutorial hints whose content depends on
 * a mode and a step index. newInstance stores the step, the mode's ordinal and a one-step flag in
 * the arguments. onViewCreated reads them back and calls setStep, which removes the views tracked
 * in curViews for the previous step, then builds the new step's views inside relativeLayout, or
 * dismisses once step reaches the mode's stepCount. Next-style buttons increment step and call
 * setStep again, while done, close and lockscreen buttons dismiss. Some steps and onDismiss post
 * EventBus events with action strings for other parts of the app.
 */
package io.landaria.player.Activities

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Views.CircleCaseView
import org.greenrobot.eventbus.EventBus

class ShowCaseDialog : DialogFragment(), View.OnClickListener {

    companion object {

        private val extraStepKey = "extra_step"

        private val oneStepKey = "one_step"

        private val modeKey = "mode"

        /**
         * The mode is stored as its ordinal and decoded with values()[ordinal] in onViewCreated,
         * so reordering the enum constants changes which mode an existing argument bundle decodes
         * to.
         */
        fun newInstance(step: Int, mode: ShowCaseMode, oneStep: Boolean): ShowCaseDialog {
            val dialog = ShowCaseDialog()
            val bundle = Bundle()
            bundle.putInt(extraStepKey, step)
            bundle.putInt(modeKey, mode.ordinal)
            bundle.putBoolean(oneStepKey, oneStep)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * stepCount is the number of steps before setStep dismisses. With the default of 1 a mode
     * renders only step 0, and any advance dismisses it. StartUpList renders steps 0..3, and
     * setStep(4) dismisses.
     */
    enum class ShowCaseMode(val stepCount: Int = 1) {
        StartUpList(4),
        ListDrag,
        StartUpListAndDrag(5),
        Playback,
        EqualizerBands,
        EqualizerEff1,
        EqualizerEff2,
        Lockscreen,
        Queue
    }

    /**
     * Current step index. onSaveInstanceState writes it back into the arguments so a recreated
     * dialog resumes at this step.
     */
    private var step: Int = 0
    private var showCaseMode: ShowCaseMode? = null
    /**
     * When true, showStep hides the next button on every startup screen, so only done is offered.
     */
    private var oneStep: Boolean = false

    private lateinit var relativeLayout: RelativeLayout

    /**
     * Views added for the current step. setStep removes each of them from relativeLayout before
     * building the next step, so any view added without being tracked here stays on screen across
     * steps.
     */
    private val curViews by lazy { mutableListOf<View>() }

    private fun sendFakeProgress() {
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.FAKE_PROGRESS"))
    }

    private fun sendFakeTracks() {
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.FAKE_TRACKS"))
    }

    /**
     * Adds the drag hint without a next button, plus a 100dp CircleCaseView pinned top-right. Its
     * negative top margin of -32dp pushes the circle partly above the overlay's top edge.
     */
    private fun addDragHint() {
        val inflater = LayoutInflater.from(activity)
        val childView = inflater.inflate(R.layout.fragment_case_drag, relativeLayout, false)
        setupCaseButtons(childView, false)

        addCaseView(childView, childView.layoutParams)

        val imageView = CircleCaseView(activity)
        val size = ResourceUtils.dpToPxInt(100)
        val params = RelativeLayout.LayoutParams(size, size)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.topMargin = -ResourceUtils.dpToPxInt(32)
        params.rightMargin = ResourceUtils.dpToPxInt(34)

        addCaseView(imageView, params)
    }

    /**
     * Picks one of two hint layouts. On landscape or tablet it uses a top margin of 8dp (tablet)
     * or 4dp, a right margin of 90dp plus case_button_margin, and a left padding of
     * navigation_land_width only when the device is both tablet and landscape. On portrait phones
     * it uses 7dp top, 40dp right and no padding.
     */
    private fun addEqualizerBands() {
        val inflater = LayoutInflater.from(activity)
        val isLandscape = ResourceUtils.isLandscape()
        val isTablet = ResourceUtils.isTablet()
        inflater.inflate(R.layout.fragment_case_equalizer_bands, relativeLayout, true)
        val additionParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        additionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

        val padding: Int
        val imageView = if (isLandscape || isTablet) {
            val child = inflater.inflate(R.layout.fragment_case_equalizer_bands2, relativeLayout, false)
            additionParams.topMargin = ResourceUtils.dpToPxInt(if (isTablet) 8 else 4)
            additionParams.rightMargin = ResourceUtils.dpToPxInt(90) + resources.getDimensionPixelSize(R.dimen.case_button_margin)
            padding = if (isTablet && isLandscape) resources.getDimensionPixelSize(R.dimen.navigation_land_width) else 0
            child
        } else {
            padding = 0
            val child = inflater.inflate(R.layout.fragment_case_equal, relativeLayout, false)
            additionParams.topMargin = ResourceUtils.dpToPxInt(7)
            additionParams.rightMargin = ResourceUtils.dpToPxInt(40)
            child
        }
        // Pads the equalizer container down by the theme's action bar height and up from the
        // bottom by padding_for_case_equalizer, using the horizontal padding chosen above.
        relativeLayout.findViewById<View>(R.id.settingsFrContainer).setPadding(padding,
                getActionBarSize(android.R.attr.actionBarSize),
                0,
                resources.getDimensionPixelSize(R.dimen.padding_for_case_equalizer))

        setupCaseButtons(relativeLayout, false)

        addCaseView(imageView, additionParams)
    }

    /**
     * Centers a card 360dp wide in landscape or 300dp in portrait, limited by clampWidth. In
     * landscape the button row is hidden and its divider removed, and this method attaches no
     * button listeners.
     */
    private fun addEqualizerEff1() {
        val childView = LayoutInflater.from(activity).inflate(R.layout.fragment_case_eqv_eff1, null, false) as LinearLayout
        val isLandscape = ResourceUtils.isLandscape()
        val params = RelativeLayout.LayoutParams(clampWidth(ResourceUtils.dpToPxInt(if (isLandscape) 360 else 300)), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        if (isLandscape) {
            val viewById = childView.findViewById<View>(R.id.linearCaseButtons)
            viewById.visibility = View.GONE
            childView.dividerDrawable = null
        } else {
            setupCaseButtons(childView, false)
        }

        addCaseView(childView, params)
    }

    /**
     * Same layout rules as addEqualizerEff1, applied to the second effects hint layout.
     */
    private fun addEqualizerEff2() {
        val childView = LayoutInflater.from(activity).inflate(R.layout.fragment_case_eqv_eff2, null, false) as LinearLayout
        val isLandscape = ResourceUtils.isLandscape()
        val params = RelativeLayout.LayoutParams(clampWidth(ResourceUtils.dpToPxInt(if (isLandscape) 360 else 300)), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        if (isLandscape) {
            val viewById = childView.findViewById<View>(R.id.linearCaseButtons)
            viewById.visibility = View.GONE
            childView.dividerDrawable = null
        } else {
            setupCaseButtons(childView, false)
        }

        addCaseView(childView, params)
    }

    /**
     * A centered card 340dp wide, limited by clampWidth. Enable and disable write the "lockscreen"
     * preference in onClick before dismissing, while done dismisses without writing it.
     */
    private fun addLockscreenButtons() {
        val childView = LayoutInflater.from(activity).inflate(R.layout.fragment_case_lockscreen, null, false) as LinearLayout
        val params = RelativeLayout.LayoutParams(clampWidth(ResourceUtils.dpToPxInt(340)), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        childView.findViewById<View>(R.id.lockscreenEnable).setOnClickListener(this)
        childView.findViewById<View>(R.id.done).setOnClickListener(this)
        childView.findViewById<View>(R.id.lockscreenDisable).setOnClickListener(this)

        addCaseView(childView, params)
    }

    private fun addPlaybackViews() {
        val childView = LayoutInflater.from(activity).inflate(R.layout.fragment_case_playback, null, false)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (ResourceUtils.isLandscape()) {
            // On short landscape screens, where the height is below 360dp, the cache and context
            // hints are hidden.
            if (ResourceUtils.getScreenHeight(activity!!.windowManager) < ResourceUtils.dpToPxInt(360)) {
                childView.findViewById<View>(R.id.caseCache).visibility = View.GONE
                childView.findViewById<View>(R.id.caseContext).visibility = View.GONE
            }
        }

        setupCaseButtons(childView, false)

        addCaseView(childView, params)
    }

    /**
     * Attaches the queue layout straight to relativeLayout instead of going through addCaseView,
     * then hides its next button.
     */
    private fun addQueueView() {
        val inflater = LayoutInflater.from(activity)
        val childView = inflater.inflate(R.layout.fragment_case_queue, relativeLayout, true) as ViewGroup
        curViews.add(childView)
        setupCaseButtons(childView, false)
    }

    /**
     * Renders startup steps 0 to 3; any other step dismisses. displayFakeUI is false when called
     * for StartUpList and true when called from dispatchStep for StartUpListAndDrag.
     */
    private fun showStep(step: Int, displayFakeUI: Boolean) {

        val inflater = LayoutInflater.from(activity)

        if (step == 0) {

            val body = inflater.inflate(R.layout.fragment_case_powered_by, relativeLayout, true)
            val isLandscape = ResourceUtils.isLandscape()
            val isTablet = ResourceUtils.isTablet()
            // Only a phone in portrait, meaning neither landscape nor tablet, shows the menu hint.
            val isPortrait = !isLandscape && !isTablet

            val caseMenu = body.findViewById<View>(R.id.caseMenu)
            val isVisible = isPortrait
            caseMenu.visibility = if (isVisible) View.VISIBLE else View.GONE
            val caseProgress = body.findViewById<View>(R.id.caseProgress)

            (activity as? MainActivity)?.let {
                // Shifts the progress hint down by the activity's banner margin when one is set.
                if (it.bannerMargin != 0)
                    ViewUtils.addPaddingTop(caseProgress, it.bannerMargin)
            }

            curViews.add(caseMenu)
            curViews.add(caseProgress)
            // The next button is shown unless oneStep is set.
            setupCaseButtons(body, !oneStep)
        } else if (step == 1) {
            // Posts the FAKE_PROGRESS action before showing the hint for this step.
            sendFakeProgress()

            val childView = inflater.inflate(R.layout.fragment_case_icon, relativeLayout, false)
            val params = RelativeLayout.LayoutParams(ResourceUtils.dpToPxInt(220), ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // The card sits 10dp below the action bar height read from the theme.
            params.topMargin = getActionBarSize(android.R.attr.actionBarSize) + ResourceUtils.dpToPxInt(10)
            params.rightMargin = ResourceUtils.dpToPxInt(6)

            val imageView = CircleCaseView(activity)
            val size = ResourceUtils.dpToPxInt(100)
            val paramsI = RelativeLayout.LayoutParams(size, size)
            paramsI.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // The negative margins of -34dp top and -26dp right push the circle partly past the
            // top-right corner.
            paramsI.topMargin = -ResourceUtils.dpToPxInt(34)
            paramsI.rightMargin = -ResourceUtils.dpToPxInt(26)

            // At steps 1 and 2 the step == 3 test is false, so this reduces to !oneStep.
            setupCaseButtons(childView, !(oneStep || (!displayFakeUI && step == 3)))

            addCaseView(imageView, paramsI)
            addCaseView(childView, params)
        } else if (step == 2) {
            sendFakeTracks()

            val childView = inflater.inflate(R.layout.fragment_case_tracks, relativeLayout, false)
            val params = RelativeLayout.LayoutParams(ResourceUtils.dpToPxInt(270), ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            var topMargin = getActionBarSize(android.R.attr.actionBarSize) + ResourceUtils.dpToPxInt(60)
            // Adds the banner height when adController is present. The activity must be a
            // MainActivity, or the cast throws.
            topMargin += activity.let { (it as MainActivity).adController?.bannerHeight ?: 0 }
            params.topMargin = topMargin
            params.rightMargin = ResourceUtils.dpToPxInt(44)

            val imageView = CircleCaseView(activity)
            val size = ResourceUtils.dpToPxInt(80)
            val paramsI = RelativeLayout.LayoutParams(size, size)
            paramsI.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // The circle sits 50dp below the card's top edge and 11dp past the right edge.
            paramsI.topMargin = topMargin + ResourceUtils.dpToPxInt(50)
            paramsI.rightMargin = -ResourceUtils.dpToPxInt(11)

            setupCaseButtons(childView, !(oneStep || (!displayFakeUI && step == 3)))

            addCaseView(imageView, paramsI)
            addCaseView(childView, params)
        } else if (step == 3) {
            // Posts FAKE_AMODE with showElseHide true. dispatchStep posts false at step 4.
            sendShowElseHideEvent(true)
            val childView = inflater.inflate(R.layout.fragment_case_settings, relativeLayout, false)
            val params = RelativeLayout.LayoutParams(ResourceUtils.dpToPxInt(280), ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            var topMargin = getActionBarSize(android.R.attr.actionBarSize) + ResourceUtils.dpToPxInt(94)
            topMargin += activity.let { (it as MainActivity).adController?.bannerHeight ?: 0 }
            val rightMargin: Int
            val topOffset: Int
            // In landscape the card is lifted 46dp above the icon's top and moved 120dp in from
            // the right. In portrait it sits 62dp below the icon and 40dp in. With a 56dp action
            // bar, no banner and portrait, the swipe icon's top is 56 + 94 = 150dp and the card's
            // is 212dp.
            if (ResourceUtils.isLandscape()) {
                topOffset = -ResourceUtils.dpToPxInt(46)
                rightMargin = ResourceUtils.dpToPxInt(120)
            } else {
                topOffset = ResourceUtils.dpToPxInt(62)
                rightMargin = ResourceUtils.dpToPxInt(40)
            }
            params.topMargin = topOffset + topMargin
            params.rightMargin = rightMargin

            val imageView = ImageView(activity)
            imageView.setImageResource(R.drawable.ic_swipe)
            val widthI = RelativeLayout.LayoutParams.WRAP_CONTENT
            val paramsI = RelativeLayout.LayoutParams(widthI, RelativeLayout.LayoutParams.WRAP_CONTENT)
            paramsI.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            paramsI.topMargin = topMargin
            paramsI.rightMargin = ResourceUtils.dpToPxInt(40)

            // For StartUpList, displayFakeUI is false, so the button shows as !(oneStep || true),
            // which is hidden on this last step. For StartUpListAndDrag the next button stays
            // unless oneStep, leading to the drag hint at step 4.
            setupCaseButtons(childView, !(oneStep || (!displayFakeUI && step == 3)))

            addCaseView(imageView, paramsI)
            addCaseView(childView, params)
        } else {
            // Steps outside 0..3 end the tour.
            dismiss()
        }
    }

    /**
     * Every view added here is tracked, so setStep removes it on the next step.
     */
    private fun addCaseView(view: View, params: ViewGroup.LayoutParams) {
        curViews.add(view)
        relativeLayout.addView(view, params)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_case, container, false)

        relativeLayout = view.findViewById<View>(R.id.rootLayout) as RelativeLayout
        // Half-transparent black: -0x1000000 is opaque black, and 127.5f truncates to an alpha of
        // 127.
        relativeLayout.setBackgroundColor(ColorUtils.withAlpha(-0x1000000, 127.5f.toInt()))

        val mainActivity = activity as? AbsMainActivity
        // Under a translucent status bar on API levels above KitKat, the overlay is pushed below
        // the status bar by its height.
        if (mainActivity != null && mainActivity.isTranslucentStatusBar) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                ViewUtils.setMargins(relativeLayout, top = mainActivity.statusBarHeight)
            }
        }

        return view
    }

    /**
     * R.id.button may be absent, since it is looked up with a safe call. R.id.done must exist and
     * be a TextView, or the non-null cast throws. When next is hidden, done is centered and its
     * horizontal padding cleared so it fills the row alone.
     */
    private fun setupCaseButtons(view: View, showNext: Boolean) {
        view.findViewById<View>(R.id.button)?.let {
            if (showNext) it.setOnClickListener(this)
            else it.visibility = View.GONE
        }

        (view.findViewById<View>(R.id.done) as TextView).let {
            it.setOnClickListener(this)
            if (!showNext) {
                it.gravity = Gravity.CENTER
                it.setPadding(0, it.paddingTop, 0, it.paddingBottom)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments!!

        // oneStep defaults to false when the argument is missing.
        showCaseMode = ShowCaseMode.values()[args.getInt(modeKey)]
        oneStep = args.getBoolean(oneStepKey, false)

        // The step comes from the arguments, which onSaveInstanceState updates, so recreation
        // restores the last shown step rather than the initial one.
        step = args.getInt(extraStepKey)

        setStep(step)
    }

    private fun sendShowElseHideEvent(showElseHide: Boolean) {
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.FAKE_AMODE").apply {
            putBoolean("showElseHide", showElseHide)
        })
    }

    /**
     * Reads a single dimension attribute from the activity's theme, falling back to 0 if it is
     * undefined. The TypedArray is recycled after reading.
     */
    private fun getActionBarSize(attr: Int): Int {
        val styledAttributes = activity!!.obtainStyledAttributes(intArrayOf(attr))
        val actionBarSize = styledAttributes.getDimensionPixelSize(0, 0)
        styledAttributes.recycle()
        return actionBarSize
    }

    /**
     * Limits a width to the screen width minus 20dp. For example, a 360dp card on a 340dp-wide
     * screen becomes 320dp wide.
     */
    private fun clampWidth(width: Int): Int {
        return Math.min(width, ResourceUtils.getScreenWidth(activity!!.windowManager) - ResourceUtils.dpToPxInt(20))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The step is stored in the arguments, not in outState, because onViewCreated reads only
        // the arguments.
        arguments!!.putInt(extraStepKey, step)
    }

    /**
     * Stretches the dialog window to fill the screen on every resume.
     */
    override fun onResume() {
        super.onResume()
        val dialog = this.dialog
        if (dialog != null) {
            val window = dialog.window!!
            val params = window.attributes
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = params
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Outside touches do not cancel the dialog. There is no dim, the background is transparent
        // and there is no title, so the overlay's own half-transparent background is what the user
        // sees.
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.window!!
        window.setDimAmount(0.0f)
        window.setBackgroundDrawable(ColorDrawable(0))
        // requestFeature has to run before the dialog's content is set, which is why it is called
        // here during dialog creation.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        val mainActivity = activity as? AbsMainActivity
        if (mainActivity != null && mainActivity.isTranslucentStatusBar) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // Goes full screen under a translucent status bar, matching the margin applied in
                // onCreateView.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        return dialog
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.button -> {
                // Advances to the next step. setStep clears the current views and either renders
                // the new step or dismisses.
                step++
                setStep(step)
            }

            R.id.lockscreenEnable -> {
                // Saves the choice before closing. lockscreenDisable below saves false.
                App.preferences.edit().putBoolean("lockscreen", true).apply()
                dismiss()
            }

            R.id.lockscreenDisable -> {
                App.preferences.edit().putBoolean("lockscreen", false).apply()
                dismiss()
            }

            // Both ids close the dialog without changing the step.
            R.id.done, R.id.buttonClose -> dismiss()

            // Behaves the same as the next button.
            R.id.buttonDone -> {
                step++
                setStep(step)
            }
        }
    }

    /**
     * The order matters: old views are removed first, so even the dismissing call leaves no stale
     * hints. A step past stepCount is treated as an invalid state and throws.
     */
    private fun setStep(step: Int) {
        this.step = step

        for (view in curViews) {
            relativeLayout.removeView(view)
        }
        curViews.clear()

        // For example, StartUpListAndDrag has a stepCount of 5, so advancing from step 4
        // dismisses.
        if (step == showCaseMode!!.stepCount) {
            dismiss()
            return
        }
        if (step > showCaseMode!!.stepCount) {
            throw IllegalStateException()
        }

        // Only the two startup modes use the step number. The other modes render the same single
        // screen regardless.
        when (showCaseMode) {

            ShowCaseMode.StartUpList -> showStep(step, false)

            ShowCaseMode.StartUpListAndDrag -> dispatchStep(step)

            ShowCaseMode.ListDrag -> addDragHint()

            ShowCaseMode.Playback -> addPlaybackViews()

            ShowCaseMode.EqualizerBands -> addEqualizerBands()

            ShowCaseMode.EqualizerEff1 -> addEqualizerEff1()

            ShowCaseMode.EqualizerEff2 -> addEqualizerEff2()

            ShowCaseMode.Lockscreen -> addLockscreenButtons()

            ShowCaseMode.Queue -> addQueueView()

            else -> throw IllegalArgumentException()
        }
    }


    /**
     * Steps 0 to 3 reuse the startup screens with displayFakeUI true. Step 4 posts FAKE_AMODE with
     * false and then shows the drag hint. Step 5 never arrives here because setStep dismisses at
     * stepCount first.
     */
    private fun dispatchStep(step: Int) {
        if (step < 4) showStep(step, true)
        else if (step == 4) {
            sendShowElseHideEvent(false)
            addDragHint()
        } else {
            throw IllegalStateException()
        }
    }


    /**
     * Posts SHOW_CASE_FINISHED on every dismissal, whether from a done button, a lockscreen choice
     * or the final step.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.SHOW_CASE_FINISHED"))
    }
}
