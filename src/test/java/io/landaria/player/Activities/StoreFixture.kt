package io.landaria.player.Activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Helpers.securePreferences
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * A folder for the replacement server (io.landaria.replacement.LandariaServer) holding a store of three themes
 * and a banner of jblack:
 * "classic" (for paid players, built in), "jblack" (free; its theme file is the skin SkinFixture builds, build 5)
 * and "neon" (paid, 1.99 USD); and the monetization settings.
 */
object StoreFixture {
    const val NEON = "io.landaria.player.skin.neon"

    fun storeFolder(root: File): File {
        File(root, "store/categories.json").apply { parentFile.mkdirs() }
                .writeText("""[{"id": "themes", "color": "#2196F3", "name": "<en>Themes</en><ru>Темы</ru>"}]""")
        File(root, "store/banners.json").writeText("""[{"name": "jblack"}]""")
        entry(root, "classic", """{"name": "Classic", "type": "for_paid_player", "category_id": "themes",
            "package_names": [], "prices_from_site": [], "sale_in_app": []}""", 1)
        entry(root, "jblack", """{"name": "<en>Black</en><ru>Чёрная</ru>", "type": "free", "category_id": "themes",
            "package_names": ["${SkinFixture.JBLACK}"], "prices_from_site": [], "sale_in_app": []}""", 3)
        entry(root, "neon", """{"name": "Neon", "type": "paid", "category_id": "themes", "in_app_id": "theme_neon",
            "package_names": ["$NEON"], "sale_in_app": [],
            "prices_from_site": [{"lang": "en", "amount": 1.99, "currency": "usd", "old_price": 0, "sale": 0}]}""", 2)
        File(root, "store/entries/jblack/screenshots_small/en").mkdirs()
        for (i in 1..3) png(File(root, "store/entries/jblack/screenshots_small/en/$i.png"))
        themeFile(root, "jblack-0-b5.landaria")
        File(root, "staticApi").mkdirs()
        File(root, "staticApi/getMonetization.json").writeText(
                """{"show_buy_in_app": true, "sale_in_app": [], "prices_from_site": [], "hightlight_store": 0}""")
        return root
    }

    /** Puts a skin built by SkinFixture into the server's themes folder under name. */
    fun themeFile(root: File, name: String): File {
        File(root, "themes").mkdirs()
        return SkinFixture.installJblackFile().apply { copyTo(File(root, "themes/$name"), true); delete() }
    }

    fun entry(root: File, id: String, json: String, screenshots: Int) {
        val dir = File(root, "store/entries/$id")
        File(dir, "screenshots/en").mkdirs()
        File(dir, "promo").mkdirs()
        File(dir, "entry.json").writeText(json)
        png(File(dir, "icon.png"))
        png(File(dir, "promo/en.png"))
        for (i in 1..screenshots) png(File(dir, "screenshots/en/$i.png"))
    }

    private fun png(file: File) {
        val img = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, 4, 4); dispose() }
        ImageIO.write(img, "png", file)
    }

    /** Runs the main looper, while the app's background work (network, files) goes on, until done() holds. */
    fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private val started = mutableListOf<ActivityController<*>>()

    /** Starts an activity that cleanUp() destroys. */
    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
            Robolectric.buildActivity(type, intent).setup().also { started += it }.get()

    /** Starts the store and waits until its list and the paid theme's price show. */
    fun openStore(intent: Intent = Intent()): StoreActivity {
        val store = start(StoreActivity::class.java, intent)
        waitFor { store.purchaseStates["neon"] != null }
        return store
    }

    /**
     * Before a test: a new default EventBus, as activities other tests left alive would still take its events
     * (a theme applied here recreates them).
     */
    fun freshEventBus() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** After a test: destroys the activities it started and forgets the store's records in the secure preferences. */
    fun cleanUp() {
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        started.clear()
        val keys = listOf("neon", "jblack", "classic", "material").flatMap { id ->
            listOf(AbsMainActivity.keySuffix, AbsMainActivity.bindSuffix, StoreEntryData.checkedSuffix,
                    StoreEntryData.codeSuffix, StoreEntryData.dataSuffix, StoreEntryData.signatureSuffix).map { id + it }
        }
        (keys + listOf("gp_theme_sku", "gp_license_code", "gp_sku_theme_neon", "gp_sku_landaria_premium"))
                .forEach { securePreferences().remove(it) }
    }

    /** Runs the main looper for a second of real time. */
    fun settle() {
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
    }

    /** The store's row of position, once bound with its button's state. */
    fun row(store: StoreActivity, position: Int): StoreActivity.StoreEntryHolder {
        store.recyclerView.scrollToPosition(position)
        var holder: StoreActivity.StoreEntryHolder? = null
        waitFor {
            holder = store.recyclerView.findViewHolderForAdapterPosition(position) as StoreActivity.StoreEntryHolder?
            holder != null && holder!!.textInstall.text.isNotEmpty()
        }
        return holder!!
    }

    /** Texts of the visible text views under v. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
