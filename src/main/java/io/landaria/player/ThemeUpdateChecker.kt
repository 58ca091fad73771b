/*
 * Turns a raw update-check JSON string into an UpdateInfo covering the theme and the player, then
 * shows that result in the UI. apply reads the saved theme package, starts a theme download when
 * the store lists a newer build, and sets the player URL when the remote build number beats the
 * running version code. checkConsumer later takes that UpdateInfo and shows either an install
 * dialog or a toast. Both rely on App.preferences, where a per-version flag limits repeat player
 * prompts.
 */
package io.landaria.player

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.landaria.player.Activities.currentVersionCode
import io.landaria.player.Activities.downloadThemeFile
import io.landaria.player.Apis.models.getThemeBuildNumber
import io.landaria.player.Apis.models.getThemeBuildVersionFromName
import io.landaria.player.Apis.extractThemeUrl
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Helpers.InstallApkHelper
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.printDebug

import org.json.JSONObject

internal class ThemeUpdateChecker(private val notifyDesktop: Boolean) : Function<String, AbsMainActivity.UpdateInfo> {


    override fun apply(it: String): AbsMainActivity.UpdateInfo {
        // Starts as "nothing available"; the steps below only ever switch it on.
        val updateInfo = AbsMainActivity.UpdateInfo(false, null)

        val curTheme = App.preferences.getString("cur_theme_package_1", null)
        if (curTheme != null) {
            // The theme's name is the last part of its package name, as the store keys it.
            val themePath = curTheme.substringAfterLast('.')
            val theme = it.extractThemeUrl(themePath, currentVersionCode())
            val version = theme.getThemeBuildVersionFromName()
            // A download starts only when the store's build is strictly newer than the installed
            // theme's build number.
            if (version > getThemeBuildNumber(themePath)) {
                downloadThemeFile(themePath, theme)
                    .subscribe(ThemeCheckSuccessConsumer, ThemeCheckErrorConsumer, Action {
                        updateInfo.isAvailable = true
                    })
            }
        }


        // The org.json getters throw JSONException if "response", "player", "build-number" or
        // "url" is absent, and that exception leaves apply.
        val player = JSONObject(it).getJSONObject("response").getJSONObject("player")
        val curVer = currentVersionCode()
        // notifyDesktop forces the check; otherwise it runs once per version. Example: curVer 40,
        // remote 42, flag unset gives a URL and saves the flag, so the next unforced call is
        // skipped.
        if ((notifyDesktop || !App.preferences.getBoolean("checked_player_" + curVer, false)) && player.getInt("build-number") > curVer) {
            updateInfo.url = player.getString("url")
            // commit() writes the flag synchronously before apply returns.
            App.preferences.edit().putBoolean("checked_player_" + curVer, true).commit()
        }
        return updateInfo
    }

    companion object {
        fun checkConsumer(controller: AbsMainActivity, noError: Boolean) = Consumer<AbsMainActivity.UpdateInfo> { updateInfo ->
            if (!updateInfo.url.isNullOrEmpty()) {
                val installApkHelper = InstallApkHelper(controller.applicationContext, updateInfo.url!!)
                // The dialog message depends on whether the APK file is already present.
                val message = if (installApkHelper.isApkDownloaded(true)) 2131231377 else 2131231419
                val dialog = SureDialog.create("check_player_update", null, 0,
                        ResourceUtils.getStringById(2131231418), controller.getString(message), true)
                // The button index is ignored; install failures are always printed but toasted
                // only when noError is set.
                dialog.setCallback { _: Int ->
                    try {
                        installApkHelper.install()
                    } catch (e: Exception) {
                        if (noError) {
                            Errors.toastErrorHandler(e)
                        }
                        e.printDebug()
                    }
                }
                dialog.isCancelable = true
                dialog.showNow(controller.supportFragmentManager, "UpdateSureDialog")
            } else if (noError && updateInfo.isAvailable) {
                ToastHelper.showText(controller.getString(2131231423))
            }
        }
    }

    /**
     * Both consumers do nothing, so only the completion Action affects UpdateInfo.
     */
    object ThemeCheckSuccessConsumer : Consumer<Int> {
        override fun accept(t: Int) {}
    }

    object ThemeCheckErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }
}
