/*
 * Tests binding a paid theme's key to an account, end to end against a local store server that
 * refuses the licence. The store activity loads purchase states from the server, and its install
 * button starts the entry activity. Buy opens the activation dialog, then the account-linking
 * dialog, then an account picker whose result the test supplies. The server's refusal must appear
 * as a toast. No key may be stored and the item stays unpurchased.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Activities.StoreEntryActivity
import io.landaria.player.Activities.StoreFixture
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import io.landaria.replacement.LandariaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Binding a paid theme's key to an account; the replacement server refuses every theme licence. */
@RunWith(RobolectricTestRunner::class)
class ThemeBoundKeyDialogTest {

    /**
     * Supplies the folder that the store server is built from.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Idles the main looper first, so pending fragment transactions are done before the lookup.
     * The cast fails if the tag names no BaseDialog.
     */
    private fun StoreEntryActivity.dialog(tag: String): BaseDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentByTag(tag) as BaseDialog
    }

    @Test
    fun themeKeyBoundToAnAccountIsRefusedByTheServer() {
        // use closes the server when the block ends, even if an assertion fails.
        LandariaServer(StoreFixture.storeFolder(tmp.newFolder())).use {
            val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
            // The row can only be used once the server's state for "neon" has arrived.
            StoreFixture.waitFor { store.purchaseStates["neon"] != null }
            StoreFixture.row(store, 2).textInstall.performClick()
            // The entry activity is built from the intent the store just started.
            val entry = Robolectric.buildActivity(StoreEntryActivity::class.java, shadowOf(store).nextStartedActivity).setup().get()
            entry.findViewById<View>(R.id.vBuy).performClick()
            entry.dialog("ActivationThemeDialog").requireView().findViewById<View>(R.id.textLinked).performClick()
            entry.dialog("ThemeBoundKeyDialog").requireView().findViewById<View>(R.id.linGpConnect).performClick()
            val picker = shadowOf(entry).nextStartedActivityForResult.intent
            // Returns the picker's result as an OK with the account name under "authAccount".
            shadowOf(entry).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("authAccount", "someone@example.com"))
            StoreFixture.settle()
            assertEquals("This account is already linked to another key", ShadowToast.getTextOfLatestToast())
            // The key for "neon" under the suffixed preference name stays absent.
            assertNull(securePreferences().getString("neon${AbsMainActivity.keySuffix}"))
            assertFalse(entry.item.isPurchased)
        }
    }
}
