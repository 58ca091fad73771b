/*
 * Shows a banner ad in the top_banner slot of a dialog's layout once the session count reaches a
 * remote threshold. The first call creates a DialogAdBanner through MainActivity.createAdBanner
 * and keeps it. Later calls only show it again. A lifecycle observer destroys the banner and
 * disposes subscriptions when the dialog is destroyed.
 */
package io.landaria.player.Helpers.ad

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdSize
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.disposables.CompositeDisposable
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.Errors

class BannerDialogHelper(val dialog: BaseDialog) {
    var container: ViewGroup? = null
        private set
    var defaultAdView: View? = null
    private val disposables = CompositeDisposable()
    private var dialogAdBanner: AdController.DialogAdBanner? = null

    /**
     * On ON_DESTROY, the observer removes itself, destroys any banner and disposes pending
     * subscriptions. A CompositeDisposable that has already been disposed disposes anything added
     * to it later.
     */
    init {
        dialog.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dialog.lifecycle.removeObserver(this)
                    dialogAdBanner?.destroyBanner()
                    if (!disposables.isDisposed)
                        disposables.dispose()
                }
            }
        })

    }

    fun showTopBannerAdIfNeed(view: View) {
        // A threshold of 3 with session_num 2 returns early; session_num 3 proceeds.
        if (AppSettings.remoteConfig.getLong("show_dialog_ads_on_session") > App.preferences.getInt("session_num", 0))
            return
        // Reassigned on every call from the given view; layouts without top_banner show nothing.
        container = view.findViewById(R.id.top_banner)
        if (container == null) return
        if (dialogAdBanner != null)
            dialogAdBanner?.showBanner()
        else {
            (dialog.activity as? MainActivity)?.let { mainActivity ->
                mainActivity.createAdBanner {
                    // container was checked non-null above; onBannerReady fills it with the
                    // controller's fallback view.
                    it.DialogAdBanner(container!!, onBannerReady = { banner, adController ->
                        AppLogger.warn("ads: createDefaultAdView in dialog $defaultAdView, ")
                        defaultAdView = adController.getDefaultAdView()
                        if (defaultAdView != null) {
                            // Height is the smart banner height in pixels for this activity.
                            container?.addView(defaultAdView, ViewGroup.LayoutParams.MATCH_PARENT, AdSize.SMART_BANNER.getHeightInPixels(mainActivity))
                            container?.visibility = View.VISIBLE
                        }
                    }, adUnitId = "ca-app-pub-0000000000000000~0000000000")
                }
            }?.bindUntilEvent(dialog, Lifecycle.Event.ON_DESTROY)
                    ?.subscribe({ dialogAdBanner = it.apply { showBanner() } }, Errors.toastErrorHandler)
                    ?.let(disposables::add)
        }
    }
}
