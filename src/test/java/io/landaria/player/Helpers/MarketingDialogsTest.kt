package io.landaria.player.Helpers

import android.os.Looper
import io.landaria.player.Activities.MarketingDialogActivity
import io.landaria.player.MainActivity
import io.landaria.player.Datas.MarketingDialogData
import io.landaria.replacement.LandariaServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MarketingDialogsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun dialog(root: File, id: Int, depends: String) =
            File(root, "marketing/$id.json").apply { parentFile.mkdirs() }.writeText("""{"id": $id,
                "en": {"title": "Title $id", "img": "", "text": "Text $id", "button_text": "Open", "button_url": "https://player.example/$id"},
                "depends": $depends}""")

    @Test
    fun explore() {
        val root = tmp.newFolder()
        dialog(root, 1, """{"trial": false}""")
        dialog(root, 2, """{"day_from_install": 0}""")
        LandariaServer(root).use {
            val c = Robolectric.buildActivity(MainActivity::class.java).setup()
            val end = System.currentTimeMillis() + 10000
            var next: android.content.Intent? = null
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                next = shadowOf(c.get()).peekNextStartedActivityForResult()?.intent
                if (next != null) break
            }
            println("NEXT: $next ${next?.getParcelableExtra<MarketingDialogData>("icon")?.id}")
            println("SHOWN: " + MarketingDialogManager.getShownIds())
            println("STATS: " + File(root, "marketing/stats.log").takeIf { it.exists() }?.readText())
        }
    }
}
