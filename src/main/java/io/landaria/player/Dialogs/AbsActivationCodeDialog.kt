/*
 * A base dialog for entering an activation code: it wires the input field and its links, checks
 * the key format, then runs a check task supplied by the subclass and shows progress and the
 * result. Control moves from onCreate, which reads the source, to onViewCreated, which binds the
 * views and asks for the phone-state permission. From there it goes through loadSavedCode or a
 * user action to check and checkCode, and ends in onCodeActivated or onCheckError. The inProgress
 * flag is shared by check, checkCode, onCheckError and setInProgress, and it blocks a second check
 * while one is running.
 */
package io.landaria.player.Dialogs

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.core.content.ContextCompat
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.R
import io.landaria.player.Fragments.local.runOnce
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Utils.io
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.SpanUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.printDebug
import java.util.regex.Pattern
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

abstract class AbsActivationCodeDialog : BaseColoredDialog(), View.OnClickListener {
    /**
     * These views are bound in onViewCreated; touching them before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var editPromo: EditText
    protected lateinit var textSubTitle: TextView
    protected lateinit var textOnSite: TextView
    protected lateinit var textChanged: TextView
    protected lateinit var pullToRefreshAttacher: PullToRefreshAttacher
    private lateinit var buttonCheck: View
    /**
     * Read from the "source" argument in onCreate, sent with the analytics event and passed to the
     * purchase screen; subclasses can read it but not change it.
     */
    protected var source: String? = null
        private set
    /**
     * Holds the raw field text from the last submit, and is set even when that text then fails
     * validation.
     */
    protected var code: String? = null
        private set

    /**
     * Set when a valid code is submitted and cleared when the task result or error arrives; while
     * it is set, check only hides the keyboard and returns.
     */
    private var inProgress = false

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.promo_code_width)

    override val layoutId get() = R.layout.dialog_activation_code

    /**
     * A granted result loads the saved code. An empty or denied result shows a PermissionDialog
     * whose confirm action asks again, so each denial can show the dialog once more.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionDialog.permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSavedCode()
                }
            } else {
                val dialog = PermissionDialog.newInstance(PermissionDialog.permissionRequestCode)
                dialog.isCancelable = true
                dialog.onConfirmed = {
                    requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE),
                            PermissionDialog.permissionRequestCode)
                }
                dialog.show(requireFragmentManager(), "PermissionDialog")
            }
        }
    }

    /**
     * Only in the colored theme is the check button background tinted with the new filter.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (coloredTheme) {
            val drawable = buttonCheck.background
            drawable.setColorFilter(colorFilter)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editPromo = view.findViewById(R.id.editNewPlaylist)
        buttonCheck = view.findViewById<View>(R.id.buttonCheck)
        buttonCheck.setOnClickListener(this)
        val textLinked = view.findViewById<TextView>(R.id.textLinked)
        textLinked.setOnClickListener(this)
        textLinked.text = SpanUtils.underline(getString(R.string.bound_keyq))
        textChanged = view.findViewById(R.id.textChanged)
        textChanged.setOnClickListener(this)
        textChanged.text = SpanUtils.underline(getString(R.string.changed_device))
        // Stays hidden until a check reports the code as used and the subclass allows the hint
        // through shouldShowChangedText.
        textChanged.visibility = View.INVISIBLE
        pullToRefreshAttacher = attachPullToRefresh(view, null)
        // Done, Go, Next and Search submit the code and consume the action; any other action
        // returns false, so default handling applies.
        editPromo.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH) {
                check()
                return@setOnEditorActionListener true
            }
            false
        }
        textOnSite = view.findViewById(R.id.textOnSite)
        textSubTitle = view.findViewById(R.id.textSubTitle)
        // Google Play builds hide the buy link and the subtitle. Other builds make subtitle links
        // clickable with no highlight and tint the button when the theme prefers a colored bottom.
        if (BuildConfig.GOOGLE_PLAY_VERSION) {
            textOnSite.visibility = View.INVISIBLE
            textSubTitle.visibility = View.GONE
        } else {
            textOnSite.setOnClickListener(this)
            textSubTitle.movementMethod = LinkMovementMethod.getInstance()
            textSubTitle.highlightColor = Color.TRANSPARENT
            if (ResourceUtils.resolveBooleanAttr(R.attr.prefer_colored_bottom, context!!)) {
                buttonCheck.background.setColorFilter(BaseColoredDialog.createColorFilter(context!!))
            }
        }

        // The flag starts true, so if runOnce skips its block the saved code loads at once. If the
        // block finds the permission missing, loading waits for onRequestPermissionsResult.
        var hasReadPhonePermission = true
        runOnce({
            hasReadPhonePermission = ContextCompat.checkSelfPermission(activity as FragmentActivity,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            if (!hasReadPhonePermission) {
                requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), PermissionDialog.permissionRequestCode)
            }
        }, permissionAskedKey)

        if (hasReadPhonePermission) {
            loadSavedCode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are required here, and a dialog created without them throws.
        val args = arguments!!
        this.source = args.getString("source")
    }

    /**
     * Does something only when a "code" argument exists: it fills the field and submits at once,
     * as if the user had pressed check.
     */
    fun loadSavedCode() {
        val args = arguments
        val codeFromArgs = args?.getString("code")

        if (codeFromArgs != null) {
            editPromo.setText(codeFromArgs)
            check()
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.buttonCheck) {
            check()
        } else if (v.id == R.id.textLinked) {
            onTextLinkedClick()
        } else if (v.id == R.id.textOnSite) {
            openBuyActivity()
        } else if (v.id == R.id.textChanged) {
            // Opens an external view intent, and shows a toast when no app can handle it.
            try {
                startActivity(StoreIntents.createViewIntent("vendor.example/upd_key"))
            } catch (ignore: ActivityNotFoundException) {
                ToastHelper.showResource(R.string.error_open_browser)
            }

        }
    }

    protected fun openBuyActivity() {
        // Hands the purchase screen both the dialog source and the promo source chosen by the
        // subclass.
        BuyActivity.onClickStellioruForPurchase(activity!!, source, promoSource)
    }

    /**
     * The analytics event is sent only when source is set, and it fires even if a check is already
     * running.
     */
    protected fun check() {
        if (source != null) {
            App.analyticManager.sendEvent(AnalyticsEvents.promoCodeCheck()) {
                it.putString("dialogShowSource", source)
            }
        }
        val activity = this.activity!!
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editPromo.windowToken, 0)
        if (inProgress) return

        code = editPromo.text.toString()
        // For example, "ab12-CD34-ef56-GH78" passes, so the spinner starts, the guard is set and
        // the task runs; "ab12-CD34" gets the invalid-code toast.
        if (isValidCode(code)) {
            pullToRefreshAttacher.setRefreshing(true)
            inProgress = true
            // The raw, untrimmed field text is what reaches the task, because trimming happens
            // only inside isValidCode.
            checkCode(code!!)
        } else {
            ToastHelper.showText(getString(R.string.check_activation_code) + ": " + getString(R.string.invalid_code))
        }
    }

    /**
     * The subscription is bound until ON_DESTROY, so no callback runs after the dialog is
     * destroyed. A true result calls onCodeActivated, a false one shows "already used", and an
     * error goes to onCheckError.
     */
    fun checkCode(code: String) {
        createCheckCodeTask(code).io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer<Boolean> {
                    inProgress = false
                    pullToRefreshAttacher.setRefreshing(false)
                    if (it == true) {
                        onCodeActivated()
                    } else {
                        ToastHelper.showText(getString(R.string.check_activation_code) + ": " + getString(R.string.code_already_used))
                        if (shouldShowChangedText)
                            textChanged.visibility = View.VISIBLE
                    }
                }, Consumer<Throwable> { throwable ->
                    throwable.printDebug()
                    onCheckError(Errors.getThrowableMessage(throwable))
                })
    }

    /**
     * Always clears the guard so the user can retry, but stops the spinner and shows the toast
     * only when isInvalid is false; subclasses may override it.
     */
    open protected fun onCheckError(errorMessage: String) {
        inProgress = false
        if (!isInvalid) {
            pullToRefreshAttacher.setRefreshing(false)
            ToastHelper.showText(getString(R.string.check_activation_code) + ": " + errorMessage)
        }
    }

    protected abstract fun onTextLinkedClick()

    /**
     * Decides whether a failed check reveals the changed-device link.
     */
    protected abstract val shouldShowChangedText: Boolean

    protected abstract fun onCodeActivated()

    /**
     * Supplies the observable that checkCode subscribes to; it should emit true when the code is
     * activated.
     */
    protected abstract fun createCheckCodeTask(code: String): Observable<Boolean>

    /**
     * Passed to the purchase screen in openBuyActivity.
     */
    protected abstract val promoSource: String

    /**
     * Lets subclasses set or clear the guard that check consults.
     */
    protected fun setInProgress(inProgress: Boolean) {
        this.inProgress = inProgress
    }

    // Accepts keys shaped XXXX-XXXX-XXXX-XXXX or the single special promo word
    fun isValidCode(code: String?): Boolean {
        // A null or empty input is rejected before trimming. After trimming, the whole string must
        // match four groups of four letters or digits joined by hyphens, or else equal the literal
        // word exactly, with case counting.
        if (TextUtils.isEmpty(code)) return false

        val simpleKey = code!!.trim { it <= ' ' }

        val p = Pattern.compile("[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}")
        val m = p.matcher(simpleKey)

        return if (!m.matches()) {
            "appoftheday" == simpleKey
        } else true
    }

    companion object {

        /**
         * The key under which runOnce records that the phone-state permission was asked for.
         */
        private val permissionAskedKey = "permission_phone_asked"
    }

}
