/*
 * Startup check that the app's signing certificate hash matches one expected value. On a mismatch
 * it shows the installed fingerprint in a long toast and kills the process 3000 ms later through
 * App.handler.
 */
package io.landaria.player

import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.tasks.StartupTask

class SignatureGuard : StartupTask {
    override fun execute() {
        if (!isSignatureValid("8824D2AF66A2A7BCFDF22096066B0B772173B3FF")) {
            val signatures =  PackageUtils.getSignatureHashes(App.instance, App.instance.packageName)
            ToastHelper.showLongText("Error: please download Landaria from Google Play. Fingerprint = ${signatures!![0]}")
            // Kill the app once the user had time to read the message
            App.handler.postDelayed(KillProcessRunnable.instance, 3000)
        }
    }

    fun isSignatureValid(signature: String): Boolean {
        val signatures =  PackageUtils.getSignatureHashes(App.instance, App.instance.packageName)
        // Fails when no hashes come back or when there is more than one signer, even if one of
        // them matches.
        return signatures != null && signatures.size == 1 && signatures[0] == signature
    }

    private class KillProcessRunnable: Runnable {
        companion object {
            val instance = KillProcessRunnable()
        }

        override fun run() {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
