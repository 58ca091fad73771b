package io.landaria.player.vk

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.api.JsBridge
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.helpers.VkDB
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The VK side as the page scripts would play it: the plugin's companion app, a logged-in account, and the
 * "android" object the page's script calls with its answers.
 */
object VkBridgeKit {

    fun installCompanion(name: String) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
    }

    /** Logs in as VkLoginAction does once VK gave a token and the page gave the profile. */
    fun logIn(userId: Long = 7) = VkAccount.load().updateProfile(Profile(id = userId, name = "Me"), "token", userId)

    /** The object the controller hands its page as "android". */
    fun bridge(controller: AbsWebViewController) =
            shadowOf(controller.webView).getJavascriptInterface("android") as JsBridge

    /** The last javascript: line the controller loaded into its page. */
    fun lastScript(controller: AbsWebViewController): String? = shadowOf(controller.webView).lastLoadedUrl

    /** Stands for the page script a start with the script key would have fetched (that key is empty here). */
    const val PAGE_SCRIPT = "window.Landaria = {};"

    /** The shared VK page, its script fetched before, so a new start of the page needs no key. */
    fun pageWithScript(): AbsWebViewController = AbsWebViewController.instance.apply { appJs = PAGE_SCRIPT }

    /** The web view reports the page it was sent to as loaded; the controller then puts its scripts in. */
    fun finishPageLoad(controller: AbsWebViewController) {
        val view = shadowOf(controller.webView)
        view.webViewClient.onPageFinished(controller.webView, view.lastLoadedUrl)
        idleUntil { view.lastEvaluatedJavascript == PAGE_SCRIPT }
    }

    /** The shared VK page, after its script reported a logged-in user. */
    fun readyPage(): AbsWebViewController {
        val controller = AbsWebViewController.instance
        bridge(controller).onDataInitialized("""{"isAuth": true}""")
        idle()
        return controller
    }

    fun idle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper, giving the io threads time, until [done] or ~10 s passed. */
    fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** One track as the page lists it: [id, owner, url, title, artist, seconds, ..., lyrics, ..., hash, covers]. */
    fun trackRow(id: Long, owner: Long, title: String, artist: String, seconds: Int) =
            """[$id, $owner, "", "$title", "$artist ", $seconds, 0, 0, 0, 0, 0, 0, "", "a/b//d", "cover$id.jpg,big"]"""

    /** The shared page, its saved answers and the account live beyond one test: all go back to their start. */
    fun reset() {
        AbsWebViewController.instance.failAllRequests(Exception("test over"))
        AbsWebViewController.destroyIfIdle()
        VkDB.instance.clearTable("cached_request_vk", VkDB.instance.writableDatabase)
        VkAccount.logout()
    }
}
