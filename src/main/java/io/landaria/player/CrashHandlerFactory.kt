/*
 * Supplies the crash-handling module's parts, mostly as pass-throughs or no-ops.
 */
package io.landaria.player

import android.content.Context
import io.landaria.player.i.CrashHandlerModule
import io.landaria.player.logging.Logger
import io.landaria.player.tasks.StartupTask

class CrashHandlerFactory : CrashHandlerModule {

    object Provider {
        /**
         * Each call builds a new factory; no instance is shared.
         */
        fun create(): CrashHandlerModule = CrashHandlerFactory()
    }

    /**
     * Returns whatever default handler is installed now, possibly null, so installing it changes
     * nothing.
     */
    override fun getUncaughtHandler(context: Context): Thread.UncaughtExceptionHandler? {
        return Thread.getDefaultUncaughtExceptionHandler()
    }

    override fun createLogger(): Logger = NoOpLogger()

    /**
     * The reporter is a startup task rather than a crash reporter.
     */
    override fun createReporter(context: Context): StartupTask = SignatureGuard()

    /**
     * Every method returns at once and drops its arguments, so nothing passed to this logger is
     * recorded.
     */
    class NoOpLogger : Logger {
        override fun logEvent(tag: String, name: String, vararg args: Any?) = Unit
        override fun logThrowable(tag: String, e: Throwable) = Unit
        override fun logError(tag: String, name: String, e: Throwable) = Unit
        override fun logDebug(tag: String, name: String, vararg args: Any?) = Unit
        override fun logWarning(tag: String, name: String, vararg args: Any?) = Unit
        override fun logInfo(tag: String, name: String, vararg args: Any?) = Unit
    }
}
