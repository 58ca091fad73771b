/*
 * Drives BuyActivity's activation-code and key-binding dialogs, opened through BuyFixture, either
 * with no server or with a LandariaServer over an empty folder, and checks that each refusal
 * unlocks nothing. dialog idles the main looper and then finds a dialog by tag; enterCode opens
 * the code dialog, types a code, checks it and settles. Permission answers are fed back through
 * answerPhoneState. forgetMonetization runs after each test so monetization state doesn't carry
 * over.
 */
package io.landaria.player.Dialogs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.BuyFixture
import io.landaria.player.Activities.StoreFixture.settle
import io.landaria.player.App
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import io.landaria.replacement.LandariaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Activation codes and key binding from the purchase screen; the replacement server refuses every licence. */
@RunWith(RobolectricTestRunner::class)
class ActivationCodeDialogTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun forget() = BuyFixture.forgetMonetization()

    /**
     * Idles first so pending fragment transactions are committed; the cast fails if no dialog has
     * that tag.
     */
    private fun BuyActivity.dialog(tag: String): BaseDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentByTag(tag) as BaseDialog
    }

    private fun BuyActivity.enterCode(code: String) {
        findViewById<View>(R.id.vBuy).performClick()
        val view = dialog("ActivationCodeDialog").requireView()
        // The code field is editNewPlaylist in the dialog's layout.
        view.findViewById<EditText>(R.id.editNewPlaylist).setText(code)
        view.findViewById<View>(R.id.buttonCheck).performClick()
        settle()
    }

    private fun assertNothingUnlocked() {
        // A null licence means no check resolved one during the test.
        assertNull(App.instance.license)
        assertFalse(App.instance.hasPremium())
        assertNull(securePreferences().getString("promo"))
    }

    @Test
    fun codeInTheWrongFormatIsRefusedBeforeAnyRequest() {
        // No server runs: a request would end in a connection error instead
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Three groups instead of four, so the format check refuses the code and the toast says
        // so.
        BuyFixture.open().enterCode("ABCD-1234-EFGH")
        assertEquals("Activation code: Invalid code", ShadowToast.getTextOfLatestToast())
        assertNothingUnlocked()
    }

    @Test
    fun wellFormedCodeIsRefusedByTheServer() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // An empty folder gives the server no licences to accept.
        LandariaServer(tmp.newFolder()).use {
            val buy = BuyFixture.open()
            buy.enterCode("ABCD-1234-EFGH-5678")
            assertEquals("Activation code: This code has already been used", ShadowToast.getTextOfLatestToast())
            // The dialog stays open with textChanged shown, and no BoundKeyDialog follows the
            // refusal.
            assertEquals(View.VISIBLE, buy.dialog("ActivationCodeDialog").requireView().findViewById<View>(R.id.textChanged).visibility)
            assertNull(buy.supportFragmentManager.findFragmentByTag("BoundKeyDialog"))
            assertNothingUnlocked()
        }
    }

    /** Answers the system's permission screen, as the platform does through the activity result. */
    private fun BuyActivity.answerPhoneState(result: Int) {
        // The permission request appears as an activity started for result; the answer goes back
        // through receiveResult with the platform's permission extras.
        val request = shadowOf(this).nextStartedActivityForResult
        // The shadow grant comes first, so a later permission check agrees with the result sent
        // back.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.READ_PHONE_STATE))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        settle()
    }

    @Test
    fun codeFromALinkWaitsForThePhoneStatePermissionAskedAgainAfterARefusal() {
        LandariaServer(tmp.newFolder()).use {
            val buy = BuyFixture.open(Intent(Intent.ACTION_VIEW, Uri.parse("landaria://player/buy_in_app/ABCD-1234-EFGH-5678")))
            buy.dialog("ActivationCodeDialog")
            buy.answerPhoneState(PackageManager.PERMISSION_DENIED)
            // Refused, the code check doesn't run, so no toast appears.
            assertNull(ShadowToast.getTextOfLatestToast())

            // OK in the PermissionDialog asks for the permission again.
            buy.dialog("PermissionDialog").requireView().findViewById<View>(R.id.buttonOk).performClick()
            buy.answerPhoneState(PackageManager.PERMISSION_GRANTED)
            assertEquals("Activation code: This code has already been used", ShadowToast.getTextOfLatestToast())
            assertNothingUnlocked()
        }
    }

    @Test
    fun keyBoundToAnAccountIsRefusedByTheServer() {
        LandariaServer(tmp.newFolder()).use {
            val buy = BuyFixture.open()
            buy.findViewById<View>(R.id.vBuy).performClick()
            // textLinked leads from the code dialog to BoundKeyDialog.
            buy.dialog("ActivationCodeDialog").requireView().findViewById<View>(R.id.textLinked).performClick()
            val bound = buy.dialog("BoundKeyDialog").requireView()
            // No VK plugin: only the Google account can be picked
            assertEquals(View.GONE, bound.findViewById<View>(R.id.linearVk).visibility)
            bound.findViewById<View>(R.id.linGpConnect).performClick()
            // The account picker is started for result and answered with an account name under
            // "authAccount".
            val picker = shadowOf(buy).nextStartedActivityForResult.intent
            shadowOf(buy).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("authAccount", "someone@example.com"))
            settle()
            assertEquals("This account is already linked to another key", ShadowToast.getTextOfLatestToast())
            // The refused binding leaves "bind" unset in the secure preferences.
            assertNull(securePreferences().getString("bind"))
            assertNothingUnlocked()
        }
    }
}
