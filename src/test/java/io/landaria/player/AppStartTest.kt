/*
 * Starts the App declared in the manifest under Robolectric and checks what its start leaves: the
 * registered plugins, the theme taken from preferences, and the licence after MainActivity's Play
 * billing check. Each test gets a new App from Robolectric, so preferences written in one don't
 * reach another.
 */
package io.landaria.player

import android.os.Looper
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.vk.plugin.VkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun appFromTheManifestRegistersTheLocalPluginOnlyAndTakesTheDefaultTheme() {
        // App.instance is the object Robolectric created from the manifest.
        assertSame(app, App.instance)
        assertNotNull(App.pluginController.findPluginById(LocalPlugin.packageName))
        // No companion package is installed, so the Play build offers no VK plugin.
        assertNull(App.pluginController.findPluginById(VkPlugin.pluginId))
        assertEquals(R.style.Theme_Base, app.themeId)
        assertFalse(app.hasPremium())
    }

    @Test
    fun storedBuiltInThemeIsTheOneAppliedAtStart() {
        App.preferences.edit().putInt("cur_theme_id_1", R.style.Theme_Base_Light).commit()
        // Runs onCreate again so the start reads the id just stored.
        app.onCreate()
        assertEquals(R.style.Theme_Base_Light, app.themeId)
    }

    @Test
    fun licenceResolvesLockedWhenPlayBillingHasNoPurchase() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Fifteen seconds of looper time give the billing check time to resolve the licence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(ResolvedLicense.Locked, app.license)
        assertFalse(app.hasPremium())
    }
}
