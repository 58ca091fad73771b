/*
 * Activates a single store theme from a typed code. The theme parcel is read in onCreate, and the
 * check calls LandariaApi.checkThemeLicense with the code, the theme id and the stored "bind"
 * value. On success three keys built from the theme id are set; then, unless isInvalid is set, the
 * dialog closes and ThemeBoundKeyDialog opens. A failed check rewrites the theme's checked key to
 * "no".
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.StoreEntryActivity
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import java.util.concurrent.Callable

class ActivationThemeDialog : AbsActivationCodeDialog() {

    private lateinit var theme: StoreEntryData

    override val promoSource: String
        get() = "player.example/themes"

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        textOnSite.text = Html.fromHtml("<u>player.example/themes</u>")
        val str = getString(R.string.activation_code_subtitle)
        // The site name inside the subtitle becomes a link; LinkMovementMethod makes it tappable,
        // and a highlight color of 0 removes the tap highlight.
        textSubTitle.text = Html.fromHtml(str.replace("player.example", "<a href=\"http://player.example/themes\">player.example/themes</a>"))
        textSubTitle.movementMethod = LinkMovementMethod.getInstance()
        textSubTitle.highlightColor = 0
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Read in onCreate so the theme exists before onViewCreated and before any check; a
        // missing "theme" argument throws.
        theme = arguments!!.getParcelable("theme")!!
    }

    override fun onCodeActivated() {
        val storeId = theme.id
        // Each key is the theme id followed by a suffix; for example, id 42 with suffix S gives
        // the key "42S".
        securePreferences().putString("$storeId${AbsMainActivity.keySuffix}", "ok")
        securePreferences().putString("$storeId${StoreEntryData.checkedSuffix}", "ok")
        securePreferences().putString("$storeId${StoreEntryData.codeSuffix}", code)
        if (!isInvalid) {
            // The host is cast and kept before dismiss, so its fragment manager is still available
            // afterwards; the cast throws if the host is not a StoreEntryActivity.
            val storeActivity = activity as StoreEntryActivity
            dismiss()
            ThemeBoundKeyDialog.newInstance(true, theme)
                    .show(storeActivity.supportFragmentManager, ThemeBoundKeyDialog::class.java.simpleName)
        }
    }

    override val shouldShowChangedText: Boolean
        get() = false

    override fun onTextLinkedClick() {
        ThemeBoundKeyDialog.newInstance(false, theme)
                .show(activity!!.supportFragmentManager, ThemeBoundKeyDialog::class.java.simpleName)
    }

    override fun createCheckCodeTask(code: String): Observable<Boolean> {
        // "bind" is read when the Observable is built, not when the check runs.
        val bind = securePreferences().getString("bind")
        return Observable.fromCallable(object : Callable<Boolean> {

            override fun call(): Boolean {
                return LandariaApi.checkThemeLicense(code, theme.id, bind)
            }
        })
    }

    override fun onCheckError(errorMessage: String) {
        super.onCheckError(errorMessage)
        // Writes "no" to the same checked key that a successful activation sets to "ok".
        securePreferences().putString("${theme.id}${StoreEntryData.checkedSuffix}", "no")
    }

    companion object {

        fun newInstance(data: StoreEntryData, code: String? = null) = ActivationThemeDialog().putArgs {
            putParcelable("theme", data)
            // The code is added only when non-null, so the "code" argument is absent otherwise.
            code?.let {
                putString("code", it)
            }
        }
    }
}
