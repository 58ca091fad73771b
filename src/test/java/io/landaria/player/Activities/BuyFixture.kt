package io.landaria.player.Activities

import android.content.Intent
import io.landaria.player.Helpers.Monetization
import org.robolectric.Robolectric

/** Opens the purchase screen for tests. */
object BuyFixture {

    fun open(intent: Intent = Intent().putExtra("source", "menu")): BuyActivity {
        forgetMonetization()
        return Robolectric.buildActivity(BuyActivity::class.java, intent).setup().get()
    }

    /** Monetization keeps the server's answer for the process; each test starts without it. */
    fun forgetMonetization() =
            Monetization::class.java.getDeclaredField("monetization").apply { isAccessible = true }.set(Monetization.instance, null)
}
