/*
 * Asks another package to check a license by starting its LService, then waits for that package to
 * answer through a broadcast. checkLicense sends the request and arms a 12-second timeout on
 * App.handler. handleLicenseResponse, fed with the broadcasts named by receiverActions, disarms
 * the timeout and turns the reply into callback calls. The action and extra names are built from
 * the checked package's first name segment plus fixed suffixes.
 */
package io.landaria.player.Helpers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.landaria.player.App
import io.landaria.player.Utils.printDebug

class LicenseChecker(private val checkedPackage: String, private val callback: LicenseCallback) {


    companion object Constants {
        val ACTION_RESPONSE_RU = "ru.landaria.player.lresponse"
        val ACTION_RESPONSE_COM = "com.landaria.player.lresponse"

        private const val SERVICE_ACTION_SUFFIX = ".landaria.player.lasde394mf"
        private const val EXTRA_TYPE_SUFFIX = ".landaria.player.EXTRA_LTYPE"
        private const val EXTRA_CODE_SUFFIX = ".landaria.player.EXTRA_CODE"
        private const val EXTRA_MESSAGE_SUFFIX = ".landaria.player.EXTRA_MESSAGE"
        private const val EXTRA_PACKAGE_SUFFIX = ".landaria.player.EXTRA_PACKAGE"
        val TYPE_A = 7
        val TYPE_B = 8
        val TYPE_C = 9
        val CODE_LICENSE_ERROR = 551458
        val CODE_NO_SERVICE = 698522
        val CODE_TIMEOUT = 475212
        private const val TIMEOUT_MS = 12000L

        const val CODE_DEFAULT_ERROR = 547893

        /** The broadcasts a key app answers with; handleLicenseResponse reads them. */
        fun receiverActions() = arrayOf(ACTION_RESPONSE_RU, ACTION_RESPONSE_COM)
    }

    /**
     * Only onLicenseError must be implemented. By default, the detailed variant drops the server
     * flag and forwards to onLicenseErrorMessage, which does nothing.
     */
    interface LicenseCallback {
        fun onLicenseError(code: Int)
        fun onLicenseErrorMessage(code: Int, message: String?) {
        }

        fun onLicenseErrorDetailed(code: Int, message: String?, isOfficialServer: Boolean) {
            onLicenseErrorMessage(code, message)
        }
    }

    private val context = App.instance

    /**
     * Reads officialPackage when it runs, not when it is created, so the later declaration is
     * already set by then.
     */
    private val timeoutRunnable = Runnable {
        callback.onLicenseErrorDetailed(CODE_TIMEOUT, "Connection timeout", officialPackage)
    }

    /**
     * True for every checked package except that exact name.
     */
    private val officialPackage = checkedPackage != "ru.landaria.player"

    // Part of the checked package before the first dot, used to build the action and extra names
    private val licensePrefix = checkedPackage.substring(0, checkedPackage.indexOf('.'))

    init {
        AppLogger.warn("licenseActionsPrefix = $licensePrefix")
    }

    /**
     * Any pending timeout is removed first, so repeated calls keep one timer. The timer is armed
     * only after the service starts. A null from startService, or any exception, reports failure
     * at once without a timer.
     */
    fun checkLicense() {
        AppLogger.warn("CHECK LICENSE CALL!!!! service = $checkedPackage.LService")

        App.handler.removeCallbacks(timeoutRunnable)
        try {
            val intent = Intent("$licensePrefix$SERVICE_ACTION_SUFFIX").apply {
                component = ComponentName(checkedPackage, "$checkedPackage.LService")
                putExtra("$licensePrefix$EXTRA_PACKAGE_SUFFIX", checkedPackage)
            }
            if (context.startService(intent) == null) {
                AppLogger.warn("component was null, service didn't start")
                callback.onLicenseErrorDetailed(CODE_NO_SERVICE, "there's no service to check license", officialPackage)
                return
            }
        } catch (e: Exception) {
            e.printDebug()
            callback.onLicenseError(CODE_DEFAULT_ERROR)
            return
        }
        App.handler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }

    /**
     * Replies for another package are ignored and leave the timeout running. A missing type extra
     * defaults to -2 and falls into the else branch. Type 1 reports code, message and server flag,
     * and type -1 reports only the code.
     */
    fun handleLicenseResponse(intent: Intent) {
        val extraPackage = intent.getStringExtra("$licensePrefix$EXTRA_PACKAGE_SUFFIX")
        AppLogger.warn("onReceive ACTION_CHECK_LICENSE called!!! extraPackage = $extraPackage checkedPackage = $checkedPackage")

        if (checkedPackage != extraPackage) {
            return
        }
        App.handler.removeCallbacks(timeoutRunnable)

        val extraType = intent.getIntExtra("$licensePrefix$EXTRA_TYPE_SUFFIX", -2)

        when(extraType) {
            1 -> callback.onLicenseErrorDetailed(intent.getIntExtra("$licensePrefix$EXTRA_CODE_SUFFIX", 0),
                    intent.getStringExtra("$licensePrefix$EXTRA_MESSAGE_SUFFIX"), officialPackage)
            -1 -> callback.onLicenseError(intent.getIntExtra("$licensePrefix$EXTRA_CODE_SUFFIX", 0))
            else -> callback.onLicenseError(666)
        }
    }


}
