/*
 * Handles the outcome of binding an activation code to a key: the bound-key check runs PromoTask
 * inside an Observable, and the account name comes from the stored "code" preference. A new bind
 * unlocks the license, posts a license_resolved event on EventBus, and stores the promo, bind and
 * purchase markers. It then closes both this dialog and any open ActivationCodeDialog. An existing
 * bind only closes the dialog and shows a toast. A DismissListener set by the caller is notified
 * after each dismissal.
 */
package io.landaria.player.Dialogs

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import io.landaria.player.Utils.ToastHelper
import org.greenrobot.eventbus.EventBus

class BoundKeyDialog : BaseBoundKeyDialog() {
    private var dismissListener: BaseDialog.DismissListener? = null

    override val accountName: String?
        get() = securePreferences().getString("code")

    override fun checkBoundTask(code: String?, bindKey: String): Observable<Boolean> {
        // fromCallable runs the task only when subscribed, and an exception thrown by the task
        // reaches the subscriber as an error.
        return Observable.fromCallable(ActivationCodeDialog.PromoTask(code, bindKey))
    }

    override fun onNewBound() {
        App.instance.license = ResolvedLicense.Unlocked
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.license_resolved"))
        securePreferences().putString("promo", "ok")
        securePreferences().putString("bind", bindKey)
        securePreferences().putString("from", "purchase")
        ToastHelper.showResource(R.string.subscription_success_purchase)
        dismiss()
        // The activation dialog is looked up with its simple class name as the tag, so it must
        // have been shown under that tag; when none is found, the null-safe call skips it.
        with(activity!!.supportFragmentManager.findFragmentByTag(ActivationCodeDialog::class.java.simpleName) as DialogFragment?) {
            this?.dismiss()
        }
    }

    override fun onAlreadyBound() {
        dismiss()
        ToastHelper.showText(getString(R.string.subscription_success_purchase))
    }

    fun setDismissListener(listener: BaseDialog.DismissListener) {
        dismissListener = listener
    }

    /**
     * The listener runs after the base dismissal handling, whatever caused the dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.run {
            onDismissed()
        }
    }

    companion object {
        /**
         * The flag is stored in arguments so it survives fragment recreation, which a constructor
         * parameter would not.
         */
        fun create(bindElseAlready: Boolean): BoundKeyDialog {
            return BoundKeyDialog().apply {
                arguments = Bundle().also {
                    it.putBoolean("bindElseAlready", bindElseAlready)
                }
            }
        }
    }
}
