/*
 * Binds a theme license key: it checks the key with LandariaApi, and on a new bind it stores the
 * bind key and an "ok" marker in secure preferences under the theme id. It then closes any open
 * ActivationThemeDialog. themeData is read from the "skin" argument in onCreate, so instances need
 * newInstance, and accountName and every callback need onCreate to have run first. bindElseAlready
 * sets when the theme resets: right after a new bind when false, or on dismiss when true and the
 * theme is purchased.
 */
package io.landaria.player.Dialogs

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.StoreEntryActivity
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.securePreferences

class ThemeBoundKeyDialog : BaseBoundKeyDialog() {
    private lateinit var themeData: StoreEntryData

    /**
     * Secure preferences store the account under the theme id followed by
     * StoreEntryData.accountSuffix.
     */
    override val accountName: String?
        get() = securePreferences().getString("${themeData.id}${StoreEntryData.accountSuffix}")

    override fun checkBoundTask(
            email: String?,
            license: String
    ): Observable<Boolean> {
        // fromCallable defers the license check until subscription, so it runs on the subscriber's
        // scheduler.
        return Observable.fromCallable {
            LandariaApi.checkThemeLicense(email, themeData.id, license)
        }
    }

    override fun onNewBound() {
        // The host must be a StoreEntryActivity, or this cast throws.
        val mActivity = activity as StoreEntryActivity
        val themeId = themeData.id
        securePreferences().putString("$themeId${AbsMainActivity.bindSuffix}", bindKey)
        securePreferences().putString("$themeId${AbsMainActivity.keySuffix}", "ok")
        mActivity.supportFragmentManager
                .findFragmentByTag(ActivationThemeDialog::class.java.simpleName)
                ?.let {
                    it as DialogFragment
                    it.dismiss()
                }
        dismiss()
        // When bindElseAlready is true, the reset is left to onDismiss, which the dismiss() above
        // triggers.
        if (!bindElseAlready)
            mActivity.resetTheme()
    }

    override fun onAlreadyBound() {
        dismiss()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A dialog created without newInstance has no arguments and fails here.
        val bundle = arguments!!
        themeData = bundle.getParcelable("skin")!!
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (bindElseAlready && themeData.isPurchased) {
            val mainActivity = activity as StoreEntryActivity
            mainActivity.resetTheme()
        }
    }

    companion object {
        fun newInstance(
                bindElseAlready: Boolean,
                themeData: StoreEntryData
        ): ThemeBoundKeyDialog {
            val thxBoundDialog = ThemeBoundKeyDialog()
            // NewInstanceArgs writes the "skin" key that onCreate reads.
            thxBoundDialog.putArgs(NewInstanceArgs(bindElseAlready, themeData))
            return thxBoundDialog
        }
    }
}
