/*
 * Activates the app license from a typed code. createCheckCodeTask wraps PromoTask, which calls
 * LandariaApi.checkLicense with the code and a null bind, in a deferred Observable. On success,
 * onCodeActivated unlocks the license in memory, stores the result, logs and toasts, then
 * dismisses. It then either opens BoundKeyDialog, whose dismissal posts the license-resolved
 * event, or posts that event at once for one particular code, so each path ends in the event.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import io.landaria.player.Utils.ToastHelper
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.Callable

class ActivationCodeDialog : AbsActivationCodeDialog() {

    override val promoSource: String
        get() = "player.example/buy"

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        textOnSite.setText(R.string.enter_your_activation_code)
    }

    override fun onCodeActivated() {
        // The in-memory license is switched before the code is persisted.
        App.instance.license = ResolvedLicense.Unlocked
        // Requires code to be set, or the assertion throws.
        storePromoResult(activity!!, code!!)
        App.analyticManager.logActivated("code")
        ToastHelper.showResource(R.string.license_resolved)
        dismiss()
        // The code "appoftheday" skips the binding dialog and posts the event directly.
        if ("appoftheday" != code) {
            val dialog = BoundKeyDialog.create(true)
            dialog.isCancelable = true
            dialog.show(activity!!.supportFragmentManager, BoundKeyDialog::class.java.simpleName)
            // The listener is attached after show, and the event is posted only once that dialog
            // is dismissed.
            dialog.setDismissListener(LicenseResolvedCallback())
        } else {
            val bus = EventBus.getDefault()
            bus.post(BundleBuilder("io.landaria.player.action.license_resolved"))
        }
    }

    override val shouldShowChangedText: Boolean
        get() = true

    override fun onTextLinkedClick() {
        BoundKeyDialog.create(false)
                .showDialog(activity!!.supportFragmentManager, "BoundKeyDialog")
    }

    override fun createCheckCodeTask(code: String): Observable<Boolean> {
        val task = PromoTask(code, null)
        // The check runs only on subscription, and each new subscription calls the API again.
        return Observable.fromCallable(task)
    }

    internal class LicenseResolvedCallback : BaseDialog.DismissListener {

        override fun onDismissed() {
            val bus = EventBus.getDefault()
            bus.post(BundleBuilder("io.landaria.player.action.license_resolved"))
        }
    }

    /**
     * fromCallable adds no scheduler, so LandariaApi.checkLicense runs on whichever thread
     * subscribes.
     */
    class PromoTask(private val code: String?, private val bind: String?) : Callable<Boolean> {

        override fun call(): Boolean {
            return LandariaApi.checkLicense(code, bind)
        }
    }

    companion object {

        /**
         * The code is stored even when null, so the "code" key always exists in the arguments.
         */
        fun newInstance(analyticSource: String, code: String? = null) = ActivationCodeDialog().putArgs {
            putString("source", analyticSource)
            putString("code", code)
        }

        /**
         * Writes three fixed keys to secure preferences, with the activated code under "code".
         */
        fun storePromoResult(context: Context, code: String) {
            securePreferences().putString("promo", "ok")
            securePreferences().putString("code", code)
            securePreferences().putString("from", "purchase")
        }
    }
}
